/*
 * Holds an immutable snapshot of one insurance check: whether coverage is active, its percentage,
 * which losses it protects, whether it stops monsters, and whether it came from a physical item
 * with claims left.
 */
package com.github.calneria.deathpenalty.insurance;

public class InsuranceCoverageResult {
    private final boolean active;
    private final int percent;
    private final boolean protectMoney;
    private final boolean protectExp;
    private final boolean protectItems;
    private final boolean preventMonsters;
    private final boolean fromPhysicalItem;
    private final int remainingClaims;

    public InsuranceCoverageResult(boolean active, int percent,
                                   boolean protectMoney, boolean protectExp, boolean protectItems,
                                   boolean preventMonsters,
                                   boolean fromPhysicalItem,
                                   int remainingClaims) {
        this.active = active;
        // Percent is clamped to 0 to 100, so 150 is stored as 100 and -5 as 0.
        this.percent = Math.max(0, Math.min(100, percent));
        this.protectMoney = protectMoney;
        this.protectExp = protectExp;
        this.protectItems = protectItems;
        this.preventMonsters = preventMonsters;
        this.fromPhysicalItem = fromPhysicalItem;
        // Stored as given, with no clamping.
        this.remainingClaims = remainingClaims;
    }

    /**
     * The empty result: inactive, 0 percent, every protection off and no claims.
     */
    public static InsuranceCoverageResult none() {
        return new InsuranceCoverageResult(false, 0, false, false, false, false,
                false, 0);
    }

    public boolean isActive() {
        return active;
    }

    public int getPercent() {
        return percent;
    }

    public boolean isProtectMoney() {
        return protectMoney;
    }

    public boolean isProtectExp() {
        return protectExp;
    }

    public boolean isProtectItems() {
        return protectItems;
    }

    public boolean isPreventMonsters() {
        return preventMonsters;
    }

    public boolean isFromPhysicalItem() {
        return fromPhysicalItem;
    }

    public int getRemainingClaims() {
        return remainingClaims;
    }
}

package com.github.calneria.deathpenalty.stability;

/**
 * Describes a single instability severity tier. Each tier maps an
 * instability-point range to a set of multipliers.
 *
 * <p><b>Cleric bonus</b> - {@link #clericCleanseMultiplier} is a bonus
 * multiplier for cleansing at a Cleric; it defaults to 1.0 and is never
 * below 0.1.</p>
 */
public class SoulTier {

    private final String id;
    private final String displayName;
    private final String color;
    private final int minPoints;
    private final int maxPoints;

    private final double moneyMultiplier;
    private final double healthMultiplier;
    private final double foodMultiplier;
    private final double saturationMultiplier;
    private final double curseDurationMultiplier;
    private final int curseAmplifierBonus;

    /** Multiplier applied to the Cleric cure percentage for this tier (higher = more generous). */
    private final double clericCleanseMultiplier;

    public SoulTier(String id, String displayName, String color,
                    int minPoints, int maxPoints,
                    double moneyMultiplier, double healthMultiplier,
                    double foodMultiplier, double saturationMultiplier,
                    double curseDurationMultiplier, int curseAmplifierBonus) {
        // Tiers built this way get a neutral Cleric multiplier of 1.0.
        this(id, displayName, color, minPoints, maxPoints,
                moneyMultiplier, healthMultiplier, foodMultiplier,
                saturationMultiplier, curseDurationMultiplier, curseAmplifierBonus, 1.0);
    }

    public SoulTier(String id, String displayName, String color,
                    int minPoints, int maxPoints,
                    double moneyMultiplier, double healthMultiplier,
                    double foodMultiplier, double saturationMultiplier,
                    double curseDurationMultiplier, int curseAmplifierBonus,
                    double clericCleanseMultiplier) {
        this.id = id;
        // A null display name falls back to the id, and a null color falls back to "<white>".
        this.displayName = displayName != null ? displayName : id;
        this.color = color != null ? color : "<white>";
        // The range is not checked: if minPoints is greater than maxPoints, contains is always
        // false.
        this.minPoints = minPoints;
        this.maxPoints = maxPoints;
        // Every penalty multiplier is floored at 1.0, so a tier can raise a penalty but never
        // shrink it. A configured 0.5 becomes 1.0.
        this.moneyMultiplier = Math.max(1.0, moneyMultiplier);
        this.healthMultiplier = Math.max(1.0, healthMultiplier);
        this.foodMultiplier = Math.max(1.0, foodMultiplier);
        this.saturationMultiplier = Math.max(1.0, saturationMultiplier);
        this.curseDurationMultiplier = Math.max(1.0, curseDurationMultiplier);
        // Negative bonuses become 0, so a tier never lowers the curse amplifier.
        this.curseAmplifierBonus = Math.max(0, curseAmplifierBonus);
        // The floor here is 0.1 rather than 1.0, so a tier may lower the cure percentage. 0.5
        // halves it, and 0 becomes 0.1.
        this.clericCleanseMultiplier = Math.max(0.1, clericCleanseMultiplier);
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getColor() { return color; }
    public int getMinPoints() { return minPoints; }
    public int getMaxPoints() { return maxPoints; }
    public double getMoneyMultiplier() { return moneyMultiplier; }
    public double getHealthMultiplier() { return healthMultiplier; }
    public double getFoodMultiplier() { return foodMultiplier; }
    public double getSaturationMultiplier() { return saturationMultiplier; }
    public double getCurseDurationMultiplier() { return curseDurationMultiplier; }
    public int getCurseAmplifierBonus() { return curseAmplifierBonus; }

    /** Bonus multiplier applied to the Cleric cure percentage for this tier. */
    public double getClericCleanseMultiplier() { return clericCleanseMultiplier; }

    /**
     * Checks whether {@code points} fall within this tier's inclusive range.
     */
    public boolean contains(int points) {
        // Both ends are inclusive. Adjacent tiers that share a bound, such as 0-10 and 10-20, both
        // contain 10.
        return points >= minPoints && points <= maxPoints;
    }
}

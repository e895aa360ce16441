/*
 * Contract for the insurance subsystem: per-player claim counts, a per-player queue of
 * InsurancePolicy objects, purchases, consuming coverage on death, creating insurance items,
 * opening GUIs, and per-player cleanup.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.curse.ClericContext;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * ============================================================================
 *
 *  <bold><aqua>Death Insurance Service: </aqua></bold>Core abstraction for shielding players from death penalties.
 *  <gray>Handles account coverage claims, physical item generation, and purchases.</gray>
 *
 * ============================================================================
 */
public interface InsuranceService {
    boolean isEnabled();

    // Account Protection Claims
    int getClaims(Player player);
    void addClaims(Player player, int amount);
    void setClaims(Player player, int amount);

    // Queued policies
    List<InsurancePolicy> getPolicies(Player player);
    void setPolicies(Player player, List<InsurancePolicy> policies);
    void addPolicy(Player player, InsurancePolicy policy);
    void addPolicies(Player player, List<InsurancePolicy> policies);
    boolean hasInsurance(Player player);
    boolean buyInsurance(Player player, int claims);

    /**
     * The default ignores the ClericContext and delegates to the two-argument purchase;
     * implementations override it to use the context.
     */
    default boolean buyInsurance(Player player, int claims, ClericContext clericContext) {
        return buyInsurance(player, claims);
    }

    // Death Consumption Interception
    InsuranceCoverageResult consumeInsuranceOnDeath(Player player);

    // Physical item creation
    ItemStack createInsuranceItem(InsuranceItemType type, int claims);
    ItemStack createInsuranceItem(String itemKey, int claims);

    InsuranceItem getInsuranceItem();

    // UI panels
    void openInsuranceGUI(Player player);

    /**
     * The default ignores the ClericContext and opens the plain GUI.
     */
    default void openInsuranceGUI(Player player, ClericContext clericContext) {
        openInsuranceGUI(player);
    }

    void openAdminGUI(Player player);

    // Cleanup
    void clearCache();
    void cleanupPlayer(UUID playerId);
}

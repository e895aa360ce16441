/*
 * Opens the insurance item configuration screen, without using the plugin argument.
 */
package com.github.calneria.deathpenalty.insurance;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.gui.InsuranceConfigItemGUI;

import org.bukkit.entity.Player;

public class InsuranceAdminGUI {
    public static void open(Player player, DeathPenaltyPlugin plugin) {
        InsuranceConfigItemGUI.open(player);
    }
}

/*
 * Exercises what the plug-in does to a player after death and respawn: the money notice in each
 * display mode, the health and food debuff with its potion effects, and the food debug messages.
 * One server serves the whole class. @BeforeAll fixes a flat loss of 1500 with debuffs and potions
 * off, and tests switch those on through config as they need them.
 */
package com.github.calneria.deathpenalty;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Respawn notice, debuff and potions, and the food debug listener. */
class RespawnTest extends ServerTest {

    @BeforeAll
    static void startServer() {
        start();
        // 1500 is shown in compact form as $1.5K in every notice below.
        config("IsPercent", false, "MoneyLost", 1500, "DeathMoneyMin", 0, "ModifyFoodandHealth", false,
                "ApplyPotionOnRespawn", false);
    }

    @Test
    void moneyNoticeByMessageDeathType() {
        run("join Oli");
        messageType("CHAT");
        assertPrinted(die("Oli"), "[Oli] chat: You died and lost $1.5K!");
        messageType("ACTION_BAR");
        assertPrinted(die("Oli"), "[Oli] actionbar: You died and lost $1.5K!");
        messageType("BOSSBAR");
        // The boss bar starts full at 100% and is removed after the wait.
        assertPrinted(die("Oli"), "[Oli] bossbar: You died and lost $1.5K! 100%");
        assertPrinted(run("wait 140"), "[Oli] bossbar: removed You died and lost $1.5K!");
    }

    @Test
    void debuffHoldsForItsDurationAndPotionsApply() {
        // Removing 6 from 20 health and 20 food gives 14 and 14. The unknown effect name next to
        // WEAKNESS must not stop WEAKNESS from applying.
        config("ModifyFoodandHealth", true, "DeathRemoveHealthBar", 6, "DeathRemoveFoodBar", 6, "DeathsetSaturation", 1,
                "DebuffDuration", 2, "ApplyPotionOnRespawn", true, "RespawnPotionEffect.WEAKNESS.Duration", 20,
                "RespawnPotionEffect.WEAKNESS.Amplifier", 2, "RespawnPotionEffect.NO_SUCH_EFFECT.Duration", 5);
        run("join Pia");
        List<String> out = die("Pia");
        assertPrinted(out, "health 14.0/20.0, food 14, saturation 1.0");
        assertPrinted(out, "effects WEAKNESS 2 for");
        // While DebuffDuration runs, healing is cancelled and feeding leaves food at 14. After the
        // wait both go through, health to 18 and food to 20.
        List<String> held = run("heal Pia 4", "feed Pia 20");
        assertPrinted(held, "[Pia] heal: cancelled, health 14.0/20.0");
        assertPrinted(held, "[Pia] feed: food 14");
        List<String> released = run("wait 40", "heal Pia 4", "feed Pia 20");
        assertPrinted(released, "[Pia] heal: health 18.0/20.0");
        assertPrinted(released, "[Pia] feed: food 20");

        // bypassHealth restores full health but not food, and bypassPotion leaves no effects.
        run("perm Pia deathpenalty.bypassHealth", "perm Pia deathpenalty.bypassPotion");
        out = die("Pia");
        assertPrinted(out, "health 20.0/20.0, food 14, saturation 1.0");
        assertPrinted(out, "effects none");
    }

    @Test
    void debugFoodShownToAMovingAdmin() {
        config("DebugFood", true);
        run("join Quin");
        // Without deathpenalty.admin, moving prints no debug line.
        assertFalse(String.join("\n", run("move Quin 1 64 1")).contains("FoodLevel"));
        List<String> out = run("perm Quin deathpenalty.admin", "move Quin 2 64 2");
        assertPrinted(out, "[Quin] chat: Player Exhaustion : 0.0");
        assertPrinted(out, "[Quin] chat: Player FoodLevel : 20");
        assertPrinted(out, "[Quin] chat: Player Saturation : 5.0");
    }

    /** Kills and respawns the player with enough money to lose, then shows the status. */
    private static List<String> die(String name) {
        // 10000 is more than the 1500 loss, so the full amount is lost and the notice shows it.
        return run("eco set " + name + " 10000", "kill " + name, "wait 2", "respawn " + name, "wait 8", "status " + name);
    }

    private static void messageType(String type) {
        setAndReload("lang/en_US.yml", "MessageDeathType", type);
    }
}

package com.github.calneria.deathpenalty.recovery;

import com.github.calneria.deathpenalty.DeathPenaltyPlugin;
import com.github.calneria.deathpenalty.recovery.free.FreeRecoveryService;

import java.lang.reflect.Constructor;

/**
 * Loads the appropriate RecoveryService implementation.
 * Premium classes are loaded via reflection so they never need to
 * be available at compile time.
 */
public class RecoveryServiceLoader {

    private static final String PREMIUM_CLASS =
            "com.github.calneria.deathpenalty.recovery.premium.PremiumRecoveryService";

    private static Boolean premiumPresent = null;

    public static boolean isPremiumPresent() {
        if (premiumPresent == null) {
            try {
                Class.forName(PREMIUM_CLASS);
                premiumPresent = true;
            } catch (Throwable t) {
                premiumPresent = false;
            }
        }
        return premiumPresent;
    }

    /**
     * Load and return the appropriate RecoveryService.
     * If Premium is present, returns the full implementation.
     * Otherwise returns the Community Free stub.
     */
    public static RecoveryService load(DeathPenaltyPlugin plugin) {
        if (isPremiumPresent()) {
            try {
                Class<?> clazz = Class.forName(PREMIUM_CLASS);
                Constructor<?> constructor =
                        clazz.getConstructor(DeathPenaltyPlugin.class);
                RecoveryService service = (RecoveryService) constructor.newInstance(plugin);
                return service;
            } catch (Throwable t) {
                DeathPenaltyPlugin.debug(
                        "Failed to instantiate PremiumRecoveryService, falling back to Free: "
                        + t.getMessage());
            }
        }
        return new FreeRecoveryService(plugin);
    }
}

// Stand-in of the Paper server (not the real one): which built-in plug-ins a server starts with.
package standin.server;

import java.util.Locale;

/**
 * Options of {@link StandInServer#startForTests}: the built-ins (each on unless {@link #without} leaves it
 * out), the web replacement (off), and a config.yml text put into {@code plugins/DeathPenalty/} before the plug-in
 * is constructed. A real run reads the built-ins to leave out from {@code -Dstandin.without=...}.
 */
public final class TestOptions {
    boolean vault = true;
    boolean economy = true;
    boolean permissionProvider = true;
    boolean worldGuard = true;
    boolean placeholderApi = true;
    boolean web;
    String config;

    public TestOptions web(boolean on) {
        web = on;
        return this;
    }

    /** The text of {@code plugins/DeathPenalty/config.yml}, or null to leave the folder as it is. */
    public TestOptions config(String text) {
        config = text;
        return this;
    }

    /** Options with the named built-ins left out: Vault, Economy, Permission, WorldGuard, PlaceholderAPI. */
    public static TestOptions without(String names) {
        TestOptions options = new TestOptions();
        for (String name : names.split(",")) {
            switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "vault" -> options.vault = false;
                case "economy" -> options.economy = false;
                case "permission" -> options.permissionProvider = false;
                case "worldguard" -> options.worldGuard = false;
                case "placeholderapi" -> options.placeholderApi = false;
                case "" -> { }
                default -> throw new IllegalArgumentException("Unknown built-in: " + name);
            }
        }
        return options;
    }
}

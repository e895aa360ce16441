// Stand-in of the Vault API (not the real plug-in): only what DeathPenalty calls.
package net.milkbowl.vault.permission;

/** A permission provider, registered with the ServicesManager. */
public abstract class Permission {
    public abstract String getName();

    public abstract boolean isEnabled();
}

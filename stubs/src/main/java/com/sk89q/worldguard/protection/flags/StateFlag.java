// Stand-in of the WorldGuard API (not the real plug-in): only what DeathPenalty calls.
package com.sk89q.worldguard.protection.flags;

import java.util.Collection;

/** A flag that allows or denies something; DENY wins over ALLOW. */
public class StateFlag extends Flag<StateFlag.State> {
    public enum State {
        ALLOW,
        DENY
    }

    private final boolean def;

    public StateFlag(String name, boolean def) {
        super(name);
        this.def = def;
    }

    /** ALLOW if the flag was declared allowed by default, else none. */
    @Override
    public State getDefault() {
        return def ? State.ALLOW : null;
    }

    @Override
    public State chooseValue(Collection<State> values) {
        return combine(values.toArray(new State[0]));
    }

    @Override
    public State unmarshal(Object o) {
        String text = String.valueOf(o);
        if (text.equalsIgnoreCase("allow")) {
            return State.ALLOW;
        }
        return text.equalsIgnoreCase("deny") ? State.DENY : null;
    }

    /** DENY if any state is DENY, else ALLOW if any is ALLOW, else null. */
    public static State combine(State... states) {
        boolean allowed = false;
        for (State state : states) {
            if (state == State.DENY) {
                return State.DENY;
            }
            allowed |= state == State.ALLOW;
        }
        return allowed ? State.ALLOW : null;
    }

    /** True when the combined state is ALLOW. */
    public static boolean test(State... states) {
        return combine(states) == State.ALLOW;
    }
}

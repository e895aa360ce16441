package com.github.calneria.deathpenalty.utils;

import java.util.concurrent.ThreadLocalRandom;

public final class RandomNumber {

    private RandomNumber() {
    }

    /** A random int from min to max, both included. */
    public static int intRandomNumber(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}

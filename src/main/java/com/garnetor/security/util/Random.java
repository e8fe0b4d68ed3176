/*
 * One SecureRandom, created when the class loads, is handed to every caller of getRandom.
 */
package com.garnetor.security.util;

import java.security.SecureRandom;

/**
 * The shared secure random generator.
 */
public class Random {

    private static SecureRandom random = new SecureRandom();

    public static SecureRandom getRandom() {
        return random;
    }
}

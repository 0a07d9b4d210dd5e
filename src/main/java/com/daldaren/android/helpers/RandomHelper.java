/*
 * Makes random values: an int from 0 to Integer.MAX_VALUE minus 1 from a fresh Random each call,
 * and a random UUID string.
 */
package com.daldaren.android.helpers;

import java.util.Random;
import java.util.UUID;

public class RandomHelper {
    public static int newInt() {
        Random rand = new Random();
        return rand.nextInt(Integer.MAX_VALUE);
    }

    public static String newString() {
        return UUID.randomUUID().toString();
    }
}

package com.lordabex.preferencehelper;

/**
 * An empty resource class.
 */
public final class R {
    private R(){}
}

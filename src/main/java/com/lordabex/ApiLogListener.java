/*
 * Declares a single method, apiRequested, which is passed a log string.
 */
package com.lordabex;

public interface ApiLogListener {
    void apiRequested(String log);
}

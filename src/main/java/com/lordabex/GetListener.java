/*
 * Declares two String getters, one for an access token and one for a refresh token.
 */
package com.lordabex;

public interface GetListener {
    String accessToken();
    String refreshToken();
}

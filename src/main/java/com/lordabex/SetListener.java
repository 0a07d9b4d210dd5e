package com.lordabex;

/**
 * Notified with the new access and refresh token pair.
 */
public interface SetListener {

    /**
     * Called when the tokens have changed.
     * @param access_token String
     * @param refresh_token String
     * */
    void tokensHaveChanged(String access_token, String refresh_token);
}

package com.lordabex.models;

/**
 * The OAuth token pair answered by oauth/token.
 */
public class Token
{
    public String access_token;
    public String refresh_token;
    public String token_type;
    public long expires_in;
    public String scope;
    public long created_at;
}

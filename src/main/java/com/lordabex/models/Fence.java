package com.lordabex.models;

/**
 * Trigger type that adds an int radius and string latitude and longitude to the ASUTrigger fields.
 */
public class Fence extends ASUTrigger
{

    public int radius                   = 0;
    public String latitude              = null;
    public String longitude             = null;

}

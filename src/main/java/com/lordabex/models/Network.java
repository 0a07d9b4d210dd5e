/*
 * Trigger type that adds an ssid string to the ASUTrigger fields.
 */
package com.lordabex.models;

public class Network extends ASUTrigger
{
    public String ssid                  = null;
}

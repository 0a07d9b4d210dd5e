/*
 * Trigger type that adds a uuid string to the ASUTrigger fields.
 */
package com.lordabex.models;

public class Beacon extends ASUTrigger
{

    public String uuid                  = null;

}

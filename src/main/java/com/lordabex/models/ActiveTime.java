/*
 * Plain data holder with five boolean flags and three strings, filled either from arguments or
 * from fixed defaults.
 */
package com.lordabex.models;

/**
 * Everything about WHEN a user wishes to get push notifications.
 */
public class ActiveTime
{
    public boolean enabled;
    public boolean on_push;
    public boolean on_update;
    public boolean on_safety;
    public boolean on_reminder;
    public String wdays;
    public String time_range;
    public String time_zone;

    /**
     * Arguments come in the order on_push, on_safety, on_reminder, on_update, which differs from
     * the field order, so callers must match this signature rather than the field list.
     */
    public ActiveTime(boolean enabled, boolean on_push, boolean on_safety, boolean on_reminder, boolean on_update, String wdays, String time_range, String time_zone)
    {
        this.enabled        = enabled;
        this.on_push        = on_push;
        this.on_update      = on_update;
        this.on_safety      = on_safety;
        this.on_reminder    = on_reminder;
        this.wdays          = wdays;
        this.time_range     = time_range;
        this.time_zone      = time_zone;
    }

    /**
     * Defaults: every flag off, wdays "12345", time_range "6:00..19:00" and time_zone
     * "America/Chicago".
     */
    public ActiveTime()
    {
        this.enabled        = false;
        this.on_push        = false;
        this.on_update      = false;
        this.on_safety      = false;
        this.on_reminder    = false;
        this.wdays          = "12345";
        this.time_range     = "6:00..19:00";
        this.time_zone      =  "America/Chicago";
    }
}

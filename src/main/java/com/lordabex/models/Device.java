/*
 * Device record with its token and notification settings; canUseNotifications reads only id and
 * token.
 */
package com.lordabex.models;

import java.util.List;

/**
 * Everything you might want to know about the device.
 */
public class Device
{
    public String id                    = null;
    public String token                 = null;
    public String os                    = null;
    public boolean follow_everyone      = false;
    public List<Integer> follow_users   = null;
    public long created_at              = 0;
    public long updated_at              = 0;
    /**
     * Two separate ActiveTime fields; neither is read anywhere in this class.
     */
    public ActiveTime active_time_attributes = null;
    public ActiveTime active_time       = null;
    /**
     * Boxed Booleans, so null is a third state distinct from false.
     */
    public Boolean on_reminder          = null;
    public Boolean notifications_enabled = null;
    public Boolean deliver_status_notifications = null;

    public boolean canUseNotifications()
    {
        // True only when id is non-null and token is non-null and non-empty; for example, token ""
        // gives false.
        return id != null && token != null && !token.isEmpty();
    }
}

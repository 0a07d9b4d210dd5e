package com.lordabex.models;

/**
 * This class is the super class for all automatic status update triggers (fence, beacon etc).
 * Used to map a status to a comment on entry and/or exit.
 * If there is a dwell time requirement, it also has that
 */
public class ASUTrigger
{

    public String id                    = null;
    public String name                  = null;
    public String comment_on_entry      = null;
    public String comment_on_exit       = null;

    public String status_on_entry       = null; //the ID of the status to set
    /**
     * A status ID, in the same form as status_on_entry.
     */
    public String status_on_exit        = null;

    /**
     * Zero unless the server sends a value.
     */
    public int dwell_time_on_entry      = 0;
    public int dwell_time_on_exit       = 0;


}

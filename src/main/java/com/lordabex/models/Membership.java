/*
 * Links to a group by group_id and optionally by a Group object; _destroy is a plain flag stored
 * as given.
 */
package com.lordabex.models;

public class Membership
{
    public String id;
    public String group_id;
    public boolean _destroy;
    public Group group;

    public Membership(String id, String group_id, boolean _destroy, Group group)
    {
        this.id = id;
        this.group_id = group_id;
        this._destroy = _destroy;
        this.group = group;
    }
}

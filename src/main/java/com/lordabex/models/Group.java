package com.lordabex.models;

/**
 * A company group. The id is the server's numeric id as text, and null for a group not yet created.
 */
public class Group
{
    public String id;
    public String name;

    public Group(String id, String name)
    {
        this.id = id;
        this.name = name;
    }
}

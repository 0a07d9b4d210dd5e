package com.lordabex.models;

/**
 * This is a phone number belonging to a user account.
 *
 * _destroy : true to delete the phone object
 *
 */
public class Phone
{
    public String id;
    public String number;
    public boolean _destroy;

    /**
     * The destroy argument sets _destroy.
     */
    public Phone(String id, String number, boolean destroy)
    {
        this.id = id;
        this.number = number;
        this._destroy = destroy;
    }
}

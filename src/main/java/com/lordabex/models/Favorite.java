/*
 * Status and comment pair.
 */
package com.lordabex.models;

public class Favorite
{
    public String status;
    public String comment;

    /**
     * The arguments come comment first, then status, which is the reverse of the field order; the
     * comment passes through Status.setStringToNullIfEmpty before it is stored.
     */
    public Favorite(String comment, String status)
    {
        this.status = status;
        this.comment = Status.setStringToNullIfEmpty(comment);
    }
}

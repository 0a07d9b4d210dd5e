/*
 * Carries a status with three comment fields and a soft flag; each comment passes through
 * Status.setStringToNullIfEmpty, so an empty string is stored as null, while the status string is
 * kept as given.
 */
package com.lordabex.models;

public class StatusNoFingerprint {
    
    public String status;
    
    public String comment;
    
    public String comment_in;
    
    public String comment_out;
    
    public boolean soft;
    
    public StatusNoFingerprint(String status, String comment_out, String comment_in, String comment, boolean soft) {
        this.status = status;
        this.comment = Status.setStringToNullIfEmpty(comment);
        this.comment_in = Status.setStringToNullIfEmpty(comment_in);
        this.comment_out = Status.setStringToNullIfEmpty(comment_out);
        this.soft = soft;
    }
}

/*
 * Sugar ORM record for one saved status with its comment, status text and favorite flag. It is
 * filled field by field or copied from an API Status object.
 */
package com.daldaren.android;

import com.orm.SugarRecord;
import com.lordabex.models.Status;

public class UserStatus extends SugarRecord {

    public String comment;
    public String status;
    public Boolean favorite;

    public UserStatus() {

    }

    public UserStatus(String comment, String status, Boolean favorite) {
        this.comment = comment;
        this.status = status;
        this.favorite = favorite;
    }


    public UserStatus(Status status) {
        this.comment = status.comment;
        this.status = status.status;
        this.favorite = status.favorite;
    }
}

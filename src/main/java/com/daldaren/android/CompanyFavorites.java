package com.daldaren.android;

import com.orm.SugarRecord;

/**
 * Local row for one company quick pick. Note the argument order: status, then comment.
 */
public class CompanyFavorites extends SugarRecord {

    public String status;
    public String comment;

    public CompanyFavorites() {
    }

    public CompanyFavorites(String status, String comment) {
        this.status = status;
        this.comment = comment;
    }
}

/*
 * Holds one status-history row for HistoryAdapter; every field, including the date, is kept as a
 * string.
 */
package com.daldaren.android;

public class History {
    String status, comment, date, changed_by, from;

    public History(String status, String comment, String date, String changed_by, String from) {
        this.status = status;
        this.comment = comment;
        this.date = date;
        this.changed_by = changed_by;
        this.from = from;
    }
}

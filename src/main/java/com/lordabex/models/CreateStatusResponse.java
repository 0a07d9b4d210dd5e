package com.lordabex.models;

public class CreateStatusResponse extends BaseResponse
{
    /**
     * Holds a single object under the plural field name the response uses.
     */
    public Status statuses;

    public CreateStatusResponse(Status statuses, Meta meta)
    {
        this.statuses = statuses;
        this.meta = meta;
    }
}

/*
 * Response holding a list of Status objects plus the shared meta block.
 */
package com.lordabex.models;

import java.util.List;

public class ListStatusResponse extends BaseResponse
{
    public List<Status> statuses;

    public ListStatusResponse(List<Status> statuses, Meta meta)
    {
        this.statuses = statuses;
        this.meta = meta;
    }
}

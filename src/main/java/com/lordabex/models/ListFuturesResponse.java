/*
 * Response holding a list of Future objects plus the shared meta block.
 */
package com.lordabex.models;

import java.util.List;

public class ListFuturesResponse extends BaseResponse
{
    public List<Future> futures;

    public ListFuturesResponse(List<Future> futures, Meta meta)
    {
        this.futures = futures;
        this.meta = meta;
    }
}

/*
 * Response for a single created Future; the plural field name holds one object.
 */
package com.lordabex.models;

public class CreateFutureResponse extends BaseResponse
{
    public Future futures;

    public CreateFutureResponse(Future futures, Meta meta)
    {
        this.futures = futures;
        this.meta = meta;
    }
}

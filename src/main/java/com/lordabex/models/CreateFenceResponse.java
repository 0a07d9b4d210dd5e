/*
 * Response for a single created Fence; the plural field name holds one object.
 */
package com.lordabex.models;

public class CreateFenceResponse extends BaseResponse
{
    public Fence fences;

    public CreateFenceResponse(Fence fences, Meta meta)
    {
        this.fences = fences;
        this.meta = meta;
    }
}

/*
 * Response holding a list of Fence objects plus meta.
 */
package com.lordabex.models;

import java.util.List;

public class ListFenceResponse extends BaseResponse
{
    public List<Fence> fences;

    public ListFenceResponse(List<Fence> fences, Meta meta)
    {
        this.fences = fences;
        this.meta = meta;
    }
}

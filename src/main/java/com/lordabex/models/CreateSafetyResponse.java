/*
 * Response for one created Safety plus a list of users.
 */
package com.lordabex.models;

import java.util.List;

public class CreateSafetyResponse extends BaseResponse
{
    public Safety safeties;
    public List<User> users;

    /**
     * Arguments are ordered safeties, meta, users, so meta sits in the middle.
     */
    public CreateSafetyResponse(Safety safeties, Meta meta, List<User> users)
    {
        this.safeties = safeties;
        this.meta = meta;
        this.users = users;
    }
}

/*
 * Response holding a list of User objects plus meta.
 */
package com.lordabex.models;

import java.util.List;

public class ListUserResponse extends BaseResponse
{
    public List<User> users;

    public ListUserResponse(List<User> users, Meta meta)
    {
        this.users = users;
        this.meta = meta;
    }
}

/*
 * Response for a single created User; the field name is plural.
 */
package com.lordabex.models;

public class CreateUserResponse extends BaseResponse
{
    public User users;

    public CreateUserResponse(User users, Meta meta)
    {
        this.users = users;
        this.meta = meta;
    }
}

/*
 * Response for a single created Company; the plural field name holds one object.
 */
package com.lordabex.models;

public class CreateCompanyResponse extends BaseResponse
{
    public Company companies;

    public CreateCompanyResponse(Company companies, Meta meta)
    {
        this.companies = companies;
        this.meta = meta;
    }
}

/*
 * Pairs one StatusUserResponse with the meta field inherited from BaseResponse.
 */
package com.lordabex.models;

public class StatusNoFingerprintResponse extends BaseResponse{
    
    public StatusUserResponse statuses;
    
    public StatusNoFingerprintResponse(StatusUserResponse statuses, Meta meta) {
        this.statuses = statuses;
        this.meta = meta;
    }
}

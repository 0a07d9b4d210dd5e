/*
 * Declares a callback that receives either a Retrofit Response or a Throwable.
 */
package com.lordabex;

import retrofit2.Response;

public interface Callback<T> {
    void onResponse(Response<T> response);
    void onFailure(Throwable t);
}

/*
 * Retrofit call that loads the supplements Feed from a caller-given URL.
 */
package de.zalrevex.inews.util;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ComintoAPI {
    @GET
    Call<Feed> loadSupplements(@Url String url);
}

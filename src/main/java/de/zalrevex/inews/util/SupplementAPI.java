package de.zalrevex.inews.util;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SupplementAPI {
    /** url is resolved against the Retrofit base URL; all is sent as the query parameter "all". */
    @GET
    Call<SupplementsPOJO> loadSupplements(@Url String url, @Query("all") boolean all);
}

/*
 * Retrofit interface for three admin GET endpoints: dashboard summary, balance, and a user list
 * filtered by page (sent as "pages") and search text.
 */
package com.telrelia.mtcbd;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AdminApiService {
    @GET("api/admin/dashboard")
    Call<DashboardSummaryResponse> getDashboardSummary();

    @GET("api/admin/balance")
    Call<BalanceResponse> getBalance();

    @GET("api/admin/users")
    Call<UsersResponse> getUsers(@Query("pages") int page, @Query("search") String search);
}

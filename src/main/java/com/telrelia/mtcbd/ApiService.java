/*
 * Declares the Retrofit calls of the main app API, with paths relative to the client's base URL.
 * GET calls fetch the dashboard buttons and one user's notifications, passing the username as a
 * query parameter. POST calls send form-encoded fields for login with a device token, for
 * uploading an FCM token and for user activities, which take a username and a secret.
 * updateFCMToken returns an unparsed body, so callers can only check the HTTP outcome.
 */
package com.telrelia.mtcbd;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {
    @GET("get_dashboard_buttons.php")
    Call<DashboardButtonsResponse> getDashboardButtons();
    
    @GET("get_notification.php")
    Call<NotificationResponse> getNotifications(@Query("username") String username);
    
    @FormUrlEncoded
    @POST("login.php")
    Call<LoginResponse> login(
        @Field("username") String username, 
        @Field("password") String password,
        @Field("device_token") String deviceToken
    );
    
    @FormUrlEncoded
    @POST("update_fcm_token.php")
    Call<ResponseBody> updateFCMToken(@Field("username") String username, @Field("token") String token);

    @FormUrlEncoded
    @POST("get_user_activities.php")
    Call<UserActivitiesResponse> getUserActivities(
        @Field("username") String username,
        @Field("secret") String secret
    );
}

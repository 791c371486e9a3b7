/*
 * Declares the backend calls Retrofit implements: JSON or form posts for session, init, startup,
 * marker and barcode lookups, and GETs to a full address given at call time.
 */
package sdk.blinkar.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

import sdk.blinkar.models.BarcodeFinder;
import sdk.blinkar.models.Init;
import sdk.blinkar.models.Marker;
import sdk.blinkar.models.ResponseMarkers;
import sdk.blinkar.models.Session;
import sdk.blinkar.models.Startup;

public interface Api {
    @POST("session")
    Call<Session> postSession(@Body JsonObject body);

    /**
     * The client key travels in the "client-key" header, not the body.
     */
    @POST("init")
    Call<Init> postInit(@Header("client-key") String clientKey, @Body JsonObject body);

    /**
     * The app id goes as the form field "aid".
     */
    @FormUrlEncoded
    @POST("startup")
    Call<Startup> postStartup(@Field("aid") int appId);

    @POST("markerfinder")
    Call<Marker> postMarkerFinder(@Body JsonObject body);

    @GET
    Call<ResponseMarkers> getMarkers(@Url String url);

    /**
     * Returns the raw body, left for the caller to read.
     */
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

    @POST("read")
    Call<BarcodeFinder> postBarcodeFinder(@Header("client-key") String clientKey, @Body JsonObject body);
}

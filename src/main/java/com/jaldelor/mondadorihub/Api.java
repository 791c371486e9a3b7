package com.jaldelor.mondadorihub;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The link service. "isexternal" resolves against the base URL given to ApiCallBuilder.
 */
public interface Api {
    /**
     * Sends the scanned URL as the form field url and gets back where it leads and whether it
     * opens outside the app.
     */
    @FormUrlEncoded
    @POST("isexternal")
    Call<ResponseLink> postIsExternal(@Field("url") String url);
}

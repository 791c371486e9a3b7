package sdk.lorbenor.api;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiCallBuilder {
    public static OkHttpClient.Builder httpClient;

    /**
     * Each call replaces httpClient with a new builder. Retrofit rejects a baseUrl whose path
     * lacks a trailing slash.
     */
    public static <S> S createCall(Class<S> service, String baseUrl) {
        httpClient = new OkHttpClient.Builder();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        return retrofit.create(service);
    }
}

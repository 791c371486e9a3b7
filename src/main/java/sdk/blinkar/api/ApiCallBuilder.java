/*
 * Builds Retrofit service proxies over a new OkHttp client on each call, with Gson converting
 * bodies and callbacks posted to the main looper. When the backend system property holds a
 * parsable URL, an interceptor rewrites each request's scheme, host and port to it while keeping
 * path and query.
 */
package sdk.blinkar.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiCallBuilder {
    public static OkHttpClient.Builder httpClient;

    /**
     * System property naming a backend such as "http://127.0.0.1:54321". When set, every request
     * made through these clients goes to its scheme, host and port, keeping its own path.
     */
    static final String BACKEND_PROPERTY = "sdk.blinkar.backend";

    public static <S> S createCall(Class<S> service, String baseUrl) {
        // The public static builder is replaced on every call, so it only reflects the client of
        // the most recently created service.
        httpClient = new OkHttpClient.Builder();
        final HttpUrl backend = getBackend();
        if (backend != null)
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl url = request.url().newBuilder()
                            .scheme(backend.scheme())
                            .host(backend.host())
                            .port(backend.port())
                            .build();
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            });

        // Callbacks run on the main thread, as Retrofit does on a device.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();

        return retrofit.create(service);
    }

    private static HttpUrl getBackend() {
        String backend = System.getProperty(BACKEND_PROPERTY);
        if (backend == null || backend.trim().isEmpty())
            return null;
        // HttpUrl.parse returns null for text it cannot read, so a malformed property leaves
        // requests unchanged instead of failing.
        return HttpUrl.parse(backend.trim());
    }
}

/*
 * Builds and caches the Retrofit clients for the fleet REST API and for a URL-shortening service,
 * with an optional system property that sends both to another server. The fleet client's OkHttp
 * stack runs three interceptors in the order they are added: it forces a JSON Content-Type,
 * attaches the stored session cookie, and, once the response arrives, broadcasts a token-expiry
 * event on status 440. Replies are parsed by a lenient Gson that reads and writes only @Expose
 * fields. Each getter creates its service on its first call and returns the same instance after
 * that.
 */
package app.network;

import android.annotation.SuppressLint;

import com.brisazo.monarch.MonarchApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.fleet.AppBroadcasts;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiClient {

    /**
     * Created by the first getMonarchApi call and reused for the rest of the process.
     */
    private static MonarchApi monarchApi;
    private static TinyUrlService tinyUrlApi;

    /**
     * The scalars converter returns the shortener's plain-text reply as a String; no custom
     * OkHttpClient is set, so none of the session interceptors run on these calls.
     */
    private static Retrofit createTinyUrlRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(serverUrl("http://tinyurl.com/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    /**
     * With the system property monarch.server set (e.g. http://127.0.0.1:8089), the URL's scheme,
     * host and port become that server's and its path and query stay; otherwise the URL is
     * returned unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("monarch.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        // HttpUrl.get throws IllegalArgumentException when the property or the given url is not a
        // well-formed http or https URL, and the exception reaches the caller.
        HttpUrl target = HttpUrl.get(server);
        return HttpUrl.get(url).newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build()
                .toString();
    }

    public static TinyUrlService getTinyUrlApi() {
        if (tinyUrlApi == null) {
            Retrofit tinyUrlRetrofit = createTinyUrlRetrofit();
            tinyUrlApi = tinyUrlRetrofit.create(TinyUrlService.class);
        }
        return tinyUrlApi;
    }

    /**
     * Any Exception from building the client triggers exactly one more attempt. The base URL goes
     * through serverUrl, so the system property must be set before the first getMonarchApi call to
     * have any effect.
     */
    private static Retrofit createRetrofit(boolean trusted) {
        OkHttpClient client;
        try {
            client = buildHttpClient(trusted);
        } catch (Exception e) {
            // One retry; a second failure is thrown to the caller.
            client = buildHttpClient(trusted);
        }

        return new Retrofit.Builder()
                .baseUrl(serverUrl("https://api.fleet.example/api/v1/"))
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .client(client)
                .build();
    }

    private static Gson createGson() {
        // setLenient accepts malformed JSON such as unquoted names;
        // excludeFieldsWithoutExposeAnnotation means a model field without @Expose is neither
        // filled from replies nor written into request bodies.
        return new GsonBuilder().setLenient()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    private static OkHttpClient buildHttpClient(boolean trusted) {
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder();
        try {
            if (!trusted) {
                // Create a trust manager that does not validate certificate chains
                final TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            @Override
                            @SuppressLint("TrustAllX509TrustManager")
                            public void checkClientTrusted(final X509Certificate[] chain,
                                                           final String authType) {
                            }

                            @Override
                            @SuppressLint("TrustAllX509TrustManager")
                            public void checkServerTrusted(final X509Certificate[] chain,
                                                           final String authType) {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        }
                };

                // Install the all-trusting trust manager
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                // Create an ssl socket factory with our all-trusting manager
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                httpClientBuilder.sslSocketFactory(sslSocketFactory)
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(final String hostname, final SSLSession session) {
                                return hostname.equals("webservice.fleet.example");
                            }
                        });
            }

            // Runs first: it replaces any Content-Type header with application/json on every
            // request and keeps the original method and body.
            httpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(final Chain chain) throws IOException {
                    final Request original = chain.request();
                    final Request request = original
                            .newBuilder()
                            .header("Content-Type", "application/json")
                            .method(original.method(), original.body())
                            .build();
                    return chain.proceed(request);
                }
            });

            // Runs second, so the cookie is added to the request already rewritten above.
            httpClientBuilder.addInterceptor(chain -> addSessionCookie(chain));

            // Added last, so it sees the server's response to the fully prepared request.
            httpClientBuilder.addInterceptor(chain -> handleSessionExpiry(chain));

            httpClientBuilder
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS);
            return httpClientBuilder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static MonarchApi getMonarchApi() {
        if (monarchApi == null) {
            Retrofit retrofit = createRetrofit(true);
            monarchApi = retrofit.create(MonarchApi.class);
        }
        return monarchApi;
    }

    private static Response addSessionCookie(Interceptor.Chain chain) throws IOException {
        // The session id comes from shared preferences under "jsessionid"; a missing key gives the
        // empty string, and the request then passes through unchanged.
        String sessionId = MonarchApplication.getPreferences(MonarchApplication.getAppContext())
                .getString("jsessionid", "");

        Request request = chain.request();

        if (!sessionId.equals("")) {
            // header() replaces any Cookie header already on the request rather than adding a
            // second one.
            Request.Builder builder = request.newBuilder()
                    .header("Cookie", "JSESSIONID=" + sessionId);

            request = builder.build();
        }

        return chain.proceed(request);
    }

    private static Response handleSessionExpiry(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // 440 is treated as session expiry: a broadcast goes out, but the response is still
        // returned unchanged, so the caller also gets the error reply.
        if (response.code() == 440) {
            AppBroadcasts.sendTokenExpired(MonarchApplication.getAppContext(), true);
        }

        return response;
    }
}

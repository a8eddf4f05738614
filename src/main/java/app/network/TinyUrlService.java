/*
 * Shortens a URL by sending it as the "url" query parameter and returning the service's plain-text
 * reply as a String.
 */
package app.network;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface TinyUrlService {
    @GET("api-create.php")
    Call<String> shorten(@Query("url") String url);
}

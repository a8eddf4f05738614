/*
 * Holds the login reply that Gson fills in, a session token and a set of access-control ids;
 * @Expose is required because ApiClient's Gson skips fields without it.
 */
package app.network;

import java.util.Set;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SessionResponse {

    @SerializedName("token")
    @Expose
    String token;

    @SerializedName("accessControls")
    @Expose
    Set<Integer> accessControls;

    public Set<Integer> getAccessControls() {
        return accessControls;
    }

    public String getToken() {
        return token;
    }
}

/*
 * Gson target for the profile reply that holds only the set of access-control ids, which stays
 * null when the JSON lacks that key.
 */
package app.network;

import java.util.Set;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    @SerializedName("accessControls")
    @Expose
    Set<Integer> accessControls;

    public Set<Integer> getAccessControls() {
        return accessControls;
    }
}

/*
 * Declares the fleet backend's HTTP endpoints for Retrofit, which turns each method into a Call
 * against the base URL set in ApiClient. Every method except login carries the session token as a
 * "token" query parameter. Bodies and JSON replies go through ApiClient's Gson, so only the
 * @Expose fields of the model classes are sent or read. Endpoints cover login and profile, asset
 * groups, messages, groups, icons, breadcrumb trails, vehicles, drivers, facilities, cameras and
 * stored locations.
 */
package app.network;

import com.brisazo.monarch.model.AssetGroupBody;
import com.brisazo.monarch.model.CamStatus;
import com.brisazo.monarch.model.SimpleMessage;
import com.brisazo.monarch.model.UserMessage;
import com.brisazo.monarch.model.VehicleGroup;
import com.brisazo.monarch.sugarModel.BreadCrumbResult;
import com.brisazo.monarch.sugarModel.CustomIcon;
import com.brisazo.monarch.sugarModel.DriverContenerGroups;
import com.brisazo.monarch.sugarModel.DriverSugar;
import com.brisazo.monarch.sugarModel.Facility;
import com.brisazo.monarch.sugarModel.GroupLocation;
import com.brisazo.monarch.sugarModel.GroupLocationContener;
import com.brisazo.monarch.sugarModel.Message;
import com.brisazo.monarch.sugarModel.SingleLocation;
import com.brisazo.monarch.sugarModel.UpdatedVehicle;
import com.brisazo.monarch.sugarModel.Vehicle;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface MonarchApi {

    /**
     * The only method without a token parameter; the SessionResponse reply carries a token and a
     * set of access-control ids.
     */
    @GET("login/user")
    @Headers("Content-Type: application/json")
    Call<SessionResponse> login(@Query("username") String username, @Query("password") String password);

    /**
     * The reply maps only access-control ids, the sole field TokenResponse declares.
     */
    @GET("user/profile")
    @Headers("Content-Type: application/json")
    Call<TokenResponse> getProfile(@Query("token") String token);

    @GET("login/token")
    @Headers("Content-Type: application/json")
    Call<SimpleMessage> getLoginToken(@Query("token") String token);

    //ASSET GROUP
    @GET("data/assetGroups")
    @Headers("Content-Type: application/json")
    Call<List<VehicleGroup>> getAssetGroups(@Query("token") String sessionIdentifier, @Query("mode") String mode);

    @POST("data/defaultAssetGroups")
    @Headers("Content-Type: application/json")
    Call<List<VehicleGroup>> saveDefaultAssetGroups(@Body List<AssetGroupBody> vehicleGroups, @Query("token") String sessionIdentifier);

    @GET("data/preferredAssetGroups")
    @Headers("Content-Type: application/json")
    Call<List<VehicleGroup>> getPreferredAssetGroups(@Query("token") String token);

    //MESSAGES
    @GET("communication/messages")
    @Headers("Content-Type: application/json")
    Call<List<Message>> getMessages(@Query("limit") int limit, @Query("offset") int offset, @Query("token") String sessionIdentifier, @Query("vehicleId") int vehicleId);

    /**
     * Retrofit substitutes and URL-encodes each path value; a null timestamp makes Retrofit throw
     * IllegalArgumentException when the request is built, because path parameters may not be null.
     */
    @GET("communication/get-new/{time}/{assetId}/{dispatchId}")
    @Headers("Content-Type: application/json")
    Call<List<Message>> getNewMessages(@Path("time") Integer timestamp, @Path("assetId") int assetId, @Path("dispatchId") int dispatchId, @Query("token") String token);

    @POST("communication/send")
    @Headers("Content-Type: application/json")
    Call<SimpleMessage> sendMessage(@Body UserMessage userMessage, @Query("token") String sessionIdentifier);

    /**
     * The body is a plain JSON array of message id strings.
     */
    @POST("communication/mark-read")
    @Headers("Content-Type: application/json")
    Call<SimpleMessage> markMessagesRead(@Body List<String> messagesIds, @Query("token") String sessionIdentifier);

    @GET("communication/canned")
    @Headers("Content-Type: application/json")
    Call<List<String>> getCannedMessages(@Query("token") String sessionIdentifier);

    //GROUPS
    @GET("data/groups/{offset}/{limit}")
    @Headers("Content-Type: application/json")
    Call<GroupLocationContener> getGroups(@Path("offset") Integer offset, @Path("limit") Integer limit, @Query("token") String token);

    /**
     * groupId is inserted as one path segment and percent-encoded by Retrofit.
     */
    @GET("data/group/{groupId}")
    @Headers("Content-Type: application/json")
    Call<GroupLocation> getGroup(@Path("groupId") String groupId, @Query("token") String token);

    //ICONS
    @GET("data/icons")
    Call<List<CustomIcon>> getIcons(@Query("token") String token, @Query("after") Long time);

    //BREADCRUMBS
    @GET("data/trail/{vehicle}/{date}/{offset}/{limit}")
    @Headers("Content-Type: application/json")
    Call<BreadCrumbResult> getBreadCrumbs(@Path("vehicle") Integer vehicle, @Path("date") String startDate, @Path("offset") String offset, @Path("limit") String limit, @Query("token") String sessionIdentifier);

    // Single vehicle update
    @GET("data/vehicle")
    @Headers("Content-Type: application/json")
    Call<UpdatedVehicle> getVehicle(@Query("token") String token, @Query("facilityid") String facilityId, @Query("vehicleid") String vehicleId, @Query("lastcrumb") String lastcrumb);

    //VEHICLES
    @GET("data/vehicles/{facilityid}/{offset}/{limit}")
    @Headers("Content-Type: application/json")
    Call<List<Vehicle>> getVehicles(@Path("offset") String offset, @Path("limit") int limit, @Path("facilityid") String facilityId, @Query("token") String sessionIdentifier);

    /**
     * A POST with no body: both values go in the query string, and the reply is parsed as a bare
     * JSON integer.
     */
    @POST("data/vehicle/wakeupvehicle")
    @Headers("Content-Type: application/json")
    Call<Integer> wakeUpVehicle(@Query("vehicleId") int vehicleId, @Query("token") String sessionIdentifier);

    //DRIVER
    @GET("data/drivers/{driverId}")
    @Headers("Content-Type: application/json")
    Call<List<DriverSugar>> getDrivers(@Path("driverId") Integer driverId, @Query("token") String sessionIdentifier);

    /**
     * Unlike getDrivers, paging and the group filter are query parameters here, and Retrofit
     * leaves any null one out of the URL.
     */
    @GET("data/drivers")
    @Headers("Content-Type: application/json")
    Call<DriverContenerGroups> getDriverContainers(@Query("offset") Integer offset, @Query("limit") Integer limit, @Query("assetGroupId") String assetGroup, @Query("token") String sessionIdentifier);

    //FACILITIES
    @GET("data/facilities")
    @Headers("Content-Type: application/json")
    Call<List<Facility>> getFacilities(@Query("token") String sessionIdentifier);

    //CAMERAS
    @GET("cameras/{vehicleId}")
    @Headers("Content-Type: application/json")
    Call<List<CamStatus>> getCameras(@Path("vehicleId") int vehicleId, @Query("token") String sessionIdentifier);

    @GET("cameras/status/{camId}")
    @Headers("Content-Type: application/json")
    Call<SimpleMessage> getCameraStatus(@Path("camId") int camId, @Query("token") String sessionIdentifier);

    /**
     * newReq becomes a numeric path segment; the same path without it is the GET in
     * getCameraStream.
     */
    @POST("cameras/stream/{camId}/{newReq}")
    @Headers("Content-Type: application/json")
    Call<SimpleMessage> startCameraStream(@Path("camId") int camId, @Path("newReq") int newReq, @Query("token") String sessionIdentifier);

    /**
     * The trailing slash is part of the relative path, so the request URL ends in "/" before its
     * query string.
     */
    @GET("cameras/stream/{camId}/")
    @Headers("Content-Type: application/json")
    Call<SimpleMessage> getCameraStream(@Path("camId") int camId, @Query("token") String sessionIdentifier);

    //Location
    @POST("data/location/store")
    @Headers("Content-Type: application/json")
    Call<Integer> storeLocation(@Body SingleLocation location, @Query("token") String sessionIdentifier);

    /**
     * Fetches one stored location by numeric id; the reply maps onto SingleLocation, the same type
     * storeLocation sends.
     */
    @GET("data/location/{locationId}")
    @Headers("Content-Type: application/json")
    Call<SingleLocation> getLocation(@Path("locationId") int locationId, @Query("token") String sessionIdentifier);

}

/*
 * Holds one driver's profile and safety-score figures, read from JSON through the Gson annotations
 * and stored as a Sugar ORM row tagged with the current user in its owner column. getAll and
 * getByID read drivers back: getAll prefers the list held by AssetGroupStore and only queries the
 * database when that list is null. Writes go through setToDB, which is guarded by a static
 * semaphore shared by every DriverSugar instance. The nested loader downloads one driver, stores
 * the result on an AsyncTask and announces success with a broadcast rather than through its return
 * value. The sort order of all DriverSugar lists is set by the static compareByRating flag.
 */
package com.brisazo.monarch.sugarModel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.loaders.DownloadingLoader;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import app.fleet.AppBroadcasts;
import app.fleet.AssetGroupStore;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;

import app.network.ApiClient;

import com.orm.query.Select;
import com.orm.query.Condition;

import retrofit2.Call;
import retrofit2.Response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DriverSugar extends SugarRecordComparable implements Serializable, Comparable<DriverSugar> {

	/**
	 * One permit, so only one DriverSugar write runs at a time in the whole process, even across
	 * different instances that each hold their own monitor.
	 */
	private static final Semaphore driverSugarSemaphore = new Semaphore(1);

	private static final String TAG = DriverSugar.class.getName();

	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("message")
	private Integer message;
	@SerializedName("count")
	private Integer count;
	@Expose
	@SerializedName("driverCode")
	private String driverCode;
	@Expose
	@SerializedName("driverId")
	private Integer driverId;
	@Expose
	@SerializedName("truckId")
	private Integer truckId;
	@Expose
	@SerializedName("status")
	private String status;
	@Expose
	@SerializedName("warehouseName")
	private String warehouseName;
	@Expose
	@SerializedName("licenseType")
	private String licenseType;
	@Expose
	@SerializedName("licenseNumber")
	private String licenseNumber;

	@Expose
	@SerializedName("score")
	private String score;
	@Expose
	@SerializedName("warehouseId")
	private String warehouseId;
	@Expose
	@SerializedName("speedScore")
	private String speedScore;
	@Expose
	@SerializedName("speedAvgPerMile")
	private String speedAvgPerMile;
	@Expose
	@SerializedName("speedIncydentsCount")
	private String speedIncydentsCount;
	@Expose
	@SerializedName("milesTraveled")
	private String milesTraveled;
	@Expose
	@SerializedName("speedVilations10")
	private String speedVilations10;
	@Expose
	@SerializedName("speedVilations20")
	private String speedVilations20;
	@Expose
	@SerializedName("missingPretrip")
	private String missingPretrip;
	@Expose
	@SerializedName("shortPretrip")
	private String shortPretrip;
	@Expose
	@SerializedName("violationsUnder5")
	private String violationsUnder5;
	@Expose
	@SerializedName("violationsOver5")
	private String violationsOver5;
	@Expose
	@SerializedName("idleScore")
	private String idleScore;
	@Expose
	@SerializedName("idleTot")
	private String idleTot;
	@Expose
	@SerializedName("idleAvg")
	private String idleAvg;
	@Expose
	@SerializedName("idleMax")
	private String idleMax;
	@Expose
	@SerializedName("idleCount")
	private String idleCount;
	@Expose
	@SerializedName("greenScore")
	private String greenScore;
	@Expose
	@SerializedName("accelerating")
	private String accelerating;
	@Expose
	@SerializedName("breaking")
	private String breaking;
	@Expose
	@SerializedName("averageGreen")
	private String averageGreen;
	@Expose
	@SerializedName("extremlySevere")
	private String extremlySevere;
	@Expose
	@SerializedName("hosScore")
	private String hosScore;
	@Expose
	@SerializedName("landLine")
	private String landLine;
	@Expose
	@SerializedName("cellPhone")
	private String cellPhone;
	@Expose
	@SerializedName("fullAddress")
	private String fullAddress;
	@Expose
	@SerializedName("hosCount")
	private String hosCount;
	@Expose
	@SerializedName("assignedVehicle")
	private String assignedVehicle;
	@Expose
	@SerializedName("email")
	private String email;

	/**
	 * Returns the drivers sorted by compareTo, or null rather than an empty list when there are
	 * none. The AssetGroupStore list is used whenever getDrivers() is non-null; only then is the
	 * owner query skipped. Collections.sort works in place, so the list handed back by the store
	 * is itself reordered.
	 */
	public static List<DriverSugar> getAll() {
		List<DriverSugar> driverSugarList;
		if (AssetGroupStore.getDrivers() != null) {
			driverSugarList = AssetGroupStore.getDrivers();
		} else {
			// Only rows whose owner equals the signed-in user name are read, so drivers stored for
			// another account never appear.
			driverSugarList = Select.from(DriverSugar.class)
					.where(Condition.prop("owner").eq(AccountAuthenticator.getCurrentUserName())).list();
		}

		// Callers must check for null: an empty store list or an empty query result both end here.
		if (MapUtils.isEmptyCollection(driverSugarList)) {
			return null;
		} else {
			Collections.sort(driverSugarList);
			return driverSugarList;
		}
	}

	/**
	 * Looks a driver up by its driver_id column among the current user's rows; the id is passed as
	 * a string bind argument, so 42 becomes "42". If several rows match, only the first one
	 * returned by the query is used; none gives null.
	 */
	public static DriverSugar getByID(int driverId) {
		String owner = AccountAuthenticator.getCurrentUserName();
		List<DriverSugar> driverSugars = SugarRecord.find(DriverSugar.class,
				"owner = ? AND driver_id = ?", owner, "" + driverId);
		if (MapUtils.isEmptyCollection(driverSugars))
			return null;
		return driverSugars.get(0);
	}

	@Override
	public boolean isEqual(SugarRecordComparable anotherComparable) {
		if (!(anotherComparable instanceof DriverSugar))
			return false;

		DriverSugar anotherDriverSugar = (DriverSugar) anotherComparable;
		if (!equals(this.name, anotherDriverSugar.name))
			return false;
		if (!equalsOrNewValueIsNull(this.status, anotherDriverSugar.status))
			return false;
		if (!equalsOrNewValueIsNull(this.warehouseName, anotherDriverSugar.warehouseName))
			return false;
		if (!equalsOrNewValueIsNull(this.licenseType, anotherDriverSugar.licenseType))
			return false;
		if (!equalsOrNewValueIsNull(this.licenseNumber, anotherDriverSugar.licenseNumber))
			return false;
		if (!equals(this.driverId, anotherDriverSugar.driverId))
			return false;
		if (!equals(this.truckId, anotherDriverSugar.truckId))
			return false;
		if (!equalsOrNewValueIsNull(this.driverCode, anotherDriverSugar.driverCode))
			return false;
		if (!equalsOrNewValueIsNull(this.warehouseId, anotherDriverSugar.warehouseId))
			return false;
		if (!equalsOrNewValueIsNull(this.score, anotherDriverSugar.score))
			return false;
		if (!equalsOrNewValueIsNull(this.speedScore, anotherDriverSugar.speedScore))
			return false;
		if (!equalsOrNewValueIsNull(this.speedAvgPerMile, anotherDriverSugar.speedAvgPerMile))
			return false;
		if (!equalsOrNewValueIsNull(this.speedIncydentsCount, anotherDriverSugar.speedIncydentsCount))
			return false;
		if (!equalsOrNewValueIsNull(this.speedVilations10, anotherDriverSugar.speedVilations10))
			return false;
		if (!equalsOrNewValueIsNull(this.speedVilations20, anotherDriverSugar.speedVilations20))
			return false;
		if (!equalsOrNewValueIsNull(this.milesTraveled, anotherDriverSugar.milesTraveled))
			return false;
		if (!equalsOrNewValueIsNull(this.missingPretrip, anotherDriverSugar.missingPretrip))
			return false;
		if (!equalsOrNewValueIsNull(this.shortPretrip, anotherDriverSugar.shortPretrip))
			return false;
		if (!equalsOrNewValueIsNull(this.violationsUnder5, anotherDriverSugar.violationsUnder5))
			return false;
		if (!equalsOrNewValueIsNull(this.violationsOver5, anotherDriverSugar.violationsOver5))
			return false;
		if (!equalsOrNewValueIsNull(this.idleScore, anotherDriverSugar.idleScore))
			return false;
		if (!equalsOrNewValueIsNull(this.idleTot, anotherDriverSugar.idleTot))
			return false;
		if (!equalsOrNewValueIsNull(this.idleAvg, anotherDriverSugar.idleAvg))
			return false;
		if (!equalsOrNewValueIsNull(this.idleMax, anotherDriverSugar.idleMax))
			return false;
		if (!equalsOrNewValueIsNull(this.idleCount, anotherDriverSugar.idleCount))
			return false;
		if (!equalsOrNewValueIsNull(this.greenScore, anotherDriverSugar.greenScore))
			return false;
		if (!equalsOrNewValueIsNull(this.accelerating, anotherDriverSugar.accelerating))
			return false;
		if (!equalsOrNewValueIsNull(this.breaking, anotherDriverSugar.breaking))
			return false;
		if (!equalsOrNewValueIsNull(this.averageGreen, anotherDriverSugar.averageGreen))
			return false;
		if (!equalsOrNewValueIsNull(this.extremlySevere, anotherDriverSugar.extremlySevere))
			return false;
		if (!equalsOrNewValueIsNull(this.hosScore, anotherDriverSugar.hosScore))
			return false;
		if (!equalsOrNewValueIsNull(this.landLine, anotherDriverSugar.landLine))
			return false;
		if (!equalsOrNewValueIsNull(this.cellPhone, anotherDriverSugar.cellPhone))
			return false;
		if (!equalsOrNewValueIsNull(this.fullAddress, anotherDriverSugar.fullAddress))
			return false;
		if (!equalsOrNewValueIsNull(this.hosCount, anotherDriverSugar.hosCount))
			return false;
		if (!equalsOrNewValueIsNull(this.assignedVehicle, anotherDriverSugar.assignedVehicle))
			return false;
		if (!equalsOrNewValueIsNull(this.email, anotherDriverSugar.email))
			return false;
		return true;
	}

	/**
	 * Shared by every DriverSugar, so flipping it changes the order produced by every later sort,
	 * including the one inside getAll.
	 */
	public static boolean compareByRating = false;

	/**
	 * The static semaphore serializes writes across all DriverSugar instances; a write that fails
	 * still releases it.
	 */
	@Override
	synchronized public DBStatusType setToDB(boolean checkDoubledRecords) {
		try {
			driverSugarSemaphore.acquire();
			try {
				return super.setToDB(checkDoubledRecords);
			} finally {
				driverSugarSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The write is skipped; the caller's thread keeps its interrupt.
			Thread.currentThread().interrupt();
		}

		// Reached only when acquire() is interrupted, so callers must accept a null status for a
		// write that never ran.
		return null;
	}

	@Override
	public int compareTo(DriverSugar other) {
		if (compareByRating) {
			String scoreS = score == null ? "N/A" : score;
			String otherScoreS = other.score == null ? "N/A" : other.score;

			Double scoreD = scoreS.equals("N/A") ? 0.0
					: Double.parseDouble(scoreS);
			Double otherScore = otherScoreS.equals("N/A") ? 0.0
					: Double.parseDouble(otherScoreS);
			// The arguments are reversed (other against this) so that higher scores sort earlier.
			return otherScore.compareTo(scoreD);

		} else {
			String name = this.name == null ? "" : this.name;
			String otherName = other.name == null ? "" : other.name;
			return name.compareTo(otherName);
		}
	}

	public String getAccelerating() {
		return accelerating;
	}

	public String getAssignedVehicle() {
		return assignedVehicle;
	}

	public String getAverageGreen() {
		return averageGreen;
	}

	public String getBreaking() {
		return breaking;
	}

	public String getCellPhone() {
		return cellPhone;
	}

	@Override
	public Class<? extends SugarRecordComparable> getClassType() {
		return DriverSugar.class;
	}

	public Integer getCount() {
		return count;
	}

	public String getDriverCode() {
		return driverCode;
	}

	public Integer getDriverId() {
		return driverId;
	}

	public String getEmail() {
		return email;
	}

	public String getExtremlySevere() {
		return extremlySevere;
	}

	public String getFullAddress() {
		return fullAddress;
	}

	public String getGreenScore() {
		return greenScore;
	}

	public String getHosCount() {
		return hosCount;
	}

	public String getHosScore() {
		return hosScore;
	}

	public String getIdleAvg() {
		return idleAvg;
	}

	public String getIdleCount() {
		return idleCount;
	}

	public String getIdleMax() {
		return idleMax;
	}

	public String getIdleScore() {
		return idleScore;
	}

	public String getIdleTot() {
		return idleTot;
	}

	public String getLandLine() {
		return landLine;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public String getLicenseType() {
		return licenseType;
	}

	public Integer getMessage() {
		return message;
	}

	public String getMilesTraveled() {
		return milesTraveled;
	}

	public String getMissingPretrip() {
		return missingPretrip;
	}

	@Override
	public String getModelId() {
		// String concatenation turns a null driverId into the text "null" instead of throwing.
		return driverId + "";
	}

	@Override
	public String getModelIdVariableName() {
		// Must name the database column that holds getModelId(); Sugar stores the driverId field
		// as driver_id, the same column getByID queries.
		return "driver_id";
	}

	public String getName() {
		return name;
	}

	public String getScore() {
		return score;
	}

	public String getShortPretrip() {
		return shortPretrip;
	}

	public String getSpeedAvgPerMile() {
		return speedAvgPerMile;
	}

	public String getSpeedIncydentsCount() {
		return speedIncydentsCount;
	}

	public String getSpeedScore() {
		return speedScore;
	}

	public String getSpeedVilations10() {
		return speedVilations10;
	}

	public String getSpeedVilations20() {
		return speedVilations20;
	}

	public String getStatus() {
		return status;
	}

	public Integer getTruckId() {
		return truckId;
	}

	public String getViolationsOver5() {
		return violationsOver5;
	}

	public String getViolationsUnder5() {
		return violationsUnder5;
	}

	public String getWarehouseId() {
		return warehouseId;
	}

	public String getWarehouseName() {
		return warehouseName;
	}

	public void setAccelerating(String accelerating) {
		this.accelerating = accelerating;
	}

	public void setAssignedVehicle(String assignedVehicle) {
		this.assignedVehicle = assignedVehicle;
	}

	public void setAverageGreen(String averageGreen) {
		this.averageGreen = averageGreen;
	}

	public void setBreaking(String breaking) {
		this.breaking = breaking;
	}

	public void setCellPhone(String cellPhone) {
		this.cellPhone = cellPhone;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setDriverCode(String driverCode) {
		this.driverCode = driverCode;
	}

	public void setDriverId(Integer driverId) {
		this.driverId = driverId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExtremlySevere(String extremlySevere) {
		this.extremlySevere = extremlySevere;
	}

	public void setFullAddress(String fullAddress) {
		this.fullAddress = fullAddress;
	}

	public void setGreenScore(String greenScore) {
		this.greenScore = greenScore;
	}

	public void setHosCount(String hosCount) {
		this.hosCount = hosCount;
	}

	public void setHosScore(String hosScore) {
		this.hosScore = hosScore;
	}

	public void setIdleAvg(String idleAvg) {
		this.idleAvg = idleAvg;
	}

	public void setIdleCount(String idleCount) {
		this.idleCount = idleCount;
	}

	public void setIdleMax(String idleMax) {
		this.idleMax = idleMax;
	}

	public void setIdleScore(String idleScore) {
		this.idleScore = idleScore;
	}

	public void setIdleTot(String idleTot) {
		this.idleTot = idleTot;
	}

	public void setLandLine(String landLine) {
		this.landLine = landLine;
	}

	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setMessage(Integer message) {
		this.message = message;
	}

	public void setMilesTraveled(String milesTraveled) {
		this.milesTraveled = milesTraveled;
	}

	public void setMissingPretrip(String missingPretrip) {
		this.missingPretrip = missingPretrip;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public void setShortPretrip(String shortPretrip) {
		this.shortPretrip = shortPretrip;
	}

	public void setSpeedAvgPerMile(String speedAvgPerMile) {
		this.speedAvgPerMile = speedAvgPerMile;
	}

	public void setSpeedIncydentsCount(String speedIncydentsCount) {
		this.speedIncydentsCount = speedIncydentsCount;
	}

	public void setSpeedScore(String speedScore) {
		this.speedScore = speedScore;
	}

	public void setSpeedVilations10(String speedVilations10) {
		this.speedVilations10 = speedVilations10;
	}

	public void setSpeedVilations20(String speedVilations20) {
		this.speedVilations20 = speedVilations20;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTruckId(Integer truckId) {
		this.truckId = truckId;
	}

	public void setViolationsOver5(String violationsOver5) {
		this.violationsOver5 = violationsOver5;
	}

	public void setViolationsUnder5(String violationsUnder5) {
		this.violationsUnder5 = violationsUnder5;
	}

	public void setWarehouseId(String warehouseId) {
		this.warehouseId = warehouseId;
	}

	public void setWarehouseName(String warehouseName) {
		this.warehouseName = warehouseName;
	}

	/**
	 * Loads a single driver by the id passed in the Bundle. Results reach the app through the
	 * stored rows and the download broadcast; the loader result is always null.
	 */
	public static class SingleDriverSugarDownloadingByLoader<T> extends DownloadingLoader<T> {

		private Integer driverId;
		private Response<List<DriverSugar>> response;

		public SingleDriverSugarDownloadingByLoader(Context context, Bundle args) {
			super(context);
			// Bundle.getInt yields 0 when "DRIVER_ID" is absent, so a missing argument requests
			// driver 0 rather than failing.
			this.driverId = args.getInt("DRIVER_ID");
		}

		@Override
		public T loadInBackground() {
			Call<List<DriverSugar>> driverCall = ApiClient.getMonarchApi().getDrivers(driverId, MonarchApplication.getAccessToken());
			try {
				response = driverCall.execute();
				if (response.isSuccessful()) {
					// Saving is handed to a separate AsyncTask, so loadInBackground can return
					// before the rows are written. onPostExecute runs on the main thread after
					// doInBackground finishes, so the success broadcast is sent only once the save
					// has completed.
					new AsyncTask<List<DriverSugar>, Void, Void>() {

						@Override
						protected Void doInBackground(List<DriverSugar>... lists) {
							// Passes true as the first argument of the static list overload of
							// setToDB for the downloaded drivers.
							SugarRecordComparable.setToDB(true, lists[0]);
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid) {
							AppBroadcasts.sendDownloadSuccess(getContext(), ItemSelectionListener.ItemKind.DRIVERS);

						}
					}.execute(response.body());

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

	}

}

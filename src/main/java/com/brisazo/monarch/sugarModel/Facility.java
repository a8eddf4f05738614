/*
 * Stores one facility per id and user: setFacility deletes any existing rows with the same
 * facilityId and owner, stamps the current user name as owner and saves the given object. The
 * public static semaphore with one permit lets that delete-then-save run as one step with respect
 * to other holders of the semaphore.
 */
package com.brisazo.monarch.sugarModel;

import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Facility extends SugarRecord implements Serializable {

	public static final Semaphore facilitySemaphore = new Semaphore(1);

	private static final long serialVersionUID = -363620125262464074L;
	@Expose
	@SerializedName(value = "facilityID")
	public int facilityId;
	@Expose
	@SerializedName("vehicleCount")
	public int vehicleCount;
	@Expose
	@SerializedName("name")
	public String name;
	@Expose
	@SerializedName("owner")
	public String owner;

	/**
	 * The delete and the save run inside one permit, so another setFacility call cannot slip a
	 * second row in between them; an interrupted acquire skips the whole replacement.
	 */
	synchronized public static void
	setFacility(Facility facility) {
		String owner = AccountAuthenticator.getCurrentUserName();
		try {
			facilitySemaphore.acquire();
			try {
				List<Facility> facilitiesToDelete = SugarRecord.find(
					Facility.class, "facility_id = ? AND owner = ?", Integer
						.toString(facility.facilityId), owner);
				for (Facility oneFacilityToDelete : facilitiesToDelete) {
					oneFacilityToDelete.delete();
				}
				// The owner is overwritten with the signed-in user even if the JSON supplied
				// another value, so the next lookup by facility_id and owner finds this row.
				facility.owner = owner;
				facility.save();
			} finally {
				facilitySemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Sugar ORM builds records through this no-argument constructor when reading rows.
	 */
	public Facility() {
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}

/*
 * Models a named group of saved locations for the signed-in user, stored through Sugar ORM with an
 * owner column and keyed by its name. Reads sort groups by name, or filter them by a substring of
 * the name. showNewGroupDialog builds a creation dialog whose OK button validates the name, saves
 * a new group and reports it to an optional listener. setToDB saves a group's child locations
 * before the group row, all while holding a static one-permit semaphore.
 */
package com.brisazo.monarch.sugarModel;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import app.fleet.MapUtils;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

import com.orm.dsl.Ignore;

import com.orm.query.Select;
import com.orm.query.Condition;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GroupLocation extends SugarRecordComparable implements Comparable<GroupLocation> {

	/**
	 * Only one GroupLocation write, including its child location writes, can run at a time in the
	 * process.
	 */
	private static final Semaphore groupSugarSemaphore = new Semaphore(1);

	@Expose
	@SerializedName("count")
	private Integer count;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("type")
	private Integer type;
	@Ignore
	@Expose
	@SerializedName("locations")
	private List<SingleLocation> locations;

	/**
	 * Returns null rather than an empty list when the user has no groups; otherwise the list is
	 * sorted case-insensitively, so "alpha" comes before "Beta". The comparator calls getName() on
	 * each group, so stored groups are expected to have names.
	 */
	static public List<GroupLocation> getAll() {
		List<GroupLocation> groupLocationList = Select.from(GroupLocation.class)
				.where(Condition.prop("owner").eq(AccountAuthenticator.getCurrentUserName())).list();
		if (MapUtils.isEmptyCollection(groupLocationList))
			return null;
		Collections.sort(groupLocationList, new GroupIgnoreCaseComparator());
		return groupLocationList;
	}

	/**
	 * Substring search: "ware" becomes the pattern "%ware%" and matches "North Warehouse". Any %
	 * or _ typed by the user also act as wildcards. Unlike getAll this returns an empty list when
	 * nothing matches, ordered by SQL on the name column.
	 */
	static public List<GroupLocation> getByGroupString(String groupName) {
		return Select.from(GroupLocation.class)
				.where(Condition.prop("owner").eq(AccountAuthenticator.getCurrentUserName()),
						Condition.prop("name").like("%" + groupName + "%")).orderBy("name").list();
	}

	/**
	 * The context must be a NavigationActivity, because the OK handler casts it to hide the
	 * keyboard. If location is given, it receives the new group name and the group starts with a
	 * count of 1; otherwise the group starts at 0.
	 */
	public static void showNewGroupDialog(final Context context, final SingleLocation location, final OnGroupDialogSaveListener onGroupDialogSaveListener) {
		int padding = MapUtils.dpToPx(context, 16);

		RelativeLayout relativeLayout = new RelativeLayout(context);
		final EditText newGroupNameEditText = new EditText(context);

		relativeLayout.addView(newGroupNameEditText);
		RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		editTextParams.setMargins(padding, 0, padding, 0);
		newGroupNameEditText.setLayoutParams(editTextParams);
		newGroupNameEditText.setHint(context.getString(R.string.name));
		final AlertDialog newGroupDialog = new AlertDialog.Builder(context)
				.setView(relativeLayout)
				.setTitle(context.getString(R.string.create_new_group))
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton("OK", null)
				.create();
		// The dialog's buttons exist only after the dialog is shown, so the click handler is
		// installed from onShow. Because that handler calls dismiss itself, an empty name leaves
		// the dialog open with an error.
		newGroupDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button button = newGroupDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (newGroupNameEditText.getText().toString().isEmpty())
							newGroupNameEditText.setError(context.getString(R.string.field_is_empty));
						else {
							int count = 0;
							if (location != null) {
								location.setGroupName(newGroupNameEditText.getText().toString());
								count = 1;
							}

							GroupLocation groupLocation = new GroupLocation();
							groupLocation.setCount(count);
							groupLocation.setName(newGroupNameEditText.getText().toString());
							// A new group has null locations, so only the group row itself is
							// written.
							groupLocation.setToDB(true);
							((NavigationActivity) context).hideKeyboard();
							if (onGroupDialogSaveListener != null)
								onGroupDialogSaveListener.onGroupSaved(groupLocation);
							dialog.dismiss();
						}
					}
				});
			}
		});
		newGroupDialog.show();
	}

	/**
	 * Sorts by name case-insensitively, unlike compareTo, which is case-sensitive and puts "Beta"
	 * before "alpha".
	 */
	static public class GroupIgnoreCaseComparator implements Comparator<GroupLocation> {

		@Override
		public int compare(GroupLocation lhs, GroupLocation rhs) {
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}

	}

	@Override
	public boolean isEqual(SugarRecordComparable anotherComparable) {
		if (!(anotherComparable instanceof GroupLocation))
			return false;

		GroupLocation anotherGroupLocation = (GroupLocation) anotherComparable;
		if (!equals(this.name, anotherGroupLocation.name))
			return false;
		if (!equals(this.count, anotherGroupLocation.count))
			return false;
		if (!equals(this.type, anotherGroupLocation.type))
			return false;
		if (!equalsOrNewValueIsNull(this.locations, anotherGroupLocation.locations))
			return false;
		return true;
	}

	@Override
	synchronized public DBStatusType setToDB(boolean checkDoubledRecords) {
		try {
			groupSugarSemaphore.acquire();
			try {
				if (locations != null && !locations.isEmpty()) {
					for (SingleLocation singleLocation : locations)
						singleLocation.setToDB(checkDoubledRecords);
				}
				return super.setToDB(checkDoubledRecords);
			} finally {
				groupSugarSemaphore.release();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
		return null;
	}

	@Override
	public int compareTo(GroupLocation other) {
		return this.name.compareTo(other.name);
	}

	@Override
	public Class<? extends SugarRecordComparable> getClassType() {
		return GroupLocation.class;
	}

	public Integer getCount() {
		return count;
	}

	public List<SingleLocation> getLocations() {
		return locations;
	}

	@Override
	public String getModelId() {
		// The group's identity is its name, matched against the name column named below, so two
		// groups with the same name are the same model id.
		return name;
	}

	@Override
	public String getModelIdVariableName() {
		return "name";
	}

	public String getName() {
		return name;
	}

	public Integer getType() {
		return type;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public void setLocations(List<SingleLocation> locations) {
		this.locations = locations;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Called after a new group has been saved from the dialog and before the dialog closes.
	 */
	public interface OnGroupDialogSaveListener {
		void onGroupSaved(GroupLocation groupLocation);
	}
}

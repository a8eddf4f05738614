/*
 * Base class for Sugar ORM records that can tell whether a freshly downloaded copy differs from
 * the stored one, plus Retrofit helpers that download records and write them into the local
 * database. setToDB looks up stored rows with the same model id and the current user as owner,
 * leaves the database alone when an equal row exists, and otherwise replaces the differing rows.
 * The list overloads apply that to each record and can first delete old records that are missing
 * from the new list. DownloaderHelper carries the state shared across one download: context, item
 * kind, counters, accumulated results and the flags that decide whether and how records are saved.
 * The callbacks and downloadCollectionFirstPart report outcomes through AppBroadcasts and treat
 * HTTP 401 and 403 as an expired token.
 */
package com.brisazo.monarch.sugarModel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.orm.SugarRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener;
import app.fleet.MapUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class SugarRecordComparable extends SugarRecord {
    private static final String TAG = SugarRecordComparable.class.getCanonicalName();
    /**
     * Set to the current account's user name before every save, so the lookup in setToDB only
     * finds duplicates that belong to the signed-in user.
     */
    public String owner;
    /**
     * Negative codes returned by downloadCollectionFirstPart in place of an item count, so any
     * result below zero means the first page failed.
     */
    public static final int SSL_ERROR = -1;
    public static final int UNKNOWN_ERROR = -2;
    public static final int EXPIRED_ERROR = -3;
    public static final int EMPTY_ERROR = -4;

    /**
     * Result of setToDB: NO_CHANGE when an equal stored row exists, NEW when none was found or the
     * lookup threw SQLiteException, CHANGE when differing rows were replaced, and NO_DATA when no
     * lookup was done.
     */
    public enum DBStatusType {
        NO_CHANGE,
        NEW,
        NO_DATA,
        CHANGE
    }

    /**
     * setToDB calls this on each stored row with this record as the argument and treats true as
     * nothing to write.
     */
    public abstract boolean isEqual(SugarRecordComparable item);

    public abstract Class<? extends SugarRecordComparable> getClassType();

    /**
     * Column name placed in the SQL where clause next to the value from getModelId, so it must
     * match the stored id column.
     */
    public abstract String getModelIdVariableName();

    public abstract String getModelId();

    /**
     * With checkDoubledRecords, rows with the same id and owner are scanned in order: the first
     * equal row ends the method before anything is saved, and each unequal row met before it is
     * deleted. For example, with stored rows A (different) then B (equal), A is deleted and
     * NO_CHANGE is returned with nothing saved.
     */
    public synchronized DBStatusType setToDB (boolean checkDoubledRecords) {
        final String userName = AccountAuthenticator.getCurrentUserName();
        if (checkDoubledRecords) {
            try {
                // The id and owner are passed as bound query arguments rather than joined into the
                // clause text.
                final List<?> list = SugarRecord.find(getClassType(), getModelIdVariableName() + " = ? AND owner = ?", getModelId(), userName);

                if (MapUtils.isEmptyCollection(list)) {
                    // new message
                    Log.d(TAG, "messages are new id=" + getModelId() + " => new in database");
                } else {
                    for (SugarRecordComparable foundRecord : (List<SugarRecordComparable>)list) {
                        if(foundRecord.isEqual(this)) {
                            Log.d(TAG, "messages are equal id=" + foundRecord.getModelId() + " => no changes in database");
                            return DBStatusType.NO_CHANGE;
                        } else {
                            Log.d(TAG, "messages are not equal id=" + foundRecord.getModelId() + " => swap in database");
                            foundRecord.delete();
                        }
                    }
                }
                // owner is assigned before save so the next check finds this row through the owner
                // filter.
                owner = userName;
                save();
                // list still holds the rows found before the deletions, so a non-empty list here
                // means stored rows were replaced.
                if (MapUtils.isEmptyCollection(list)) {
                    return DBStatusType.NEW;
                }
                return DBStatusType.CHANGE;
            } catch (SQLiteException e) {
                owner = userName;
                save();
                return DBStatusType.NEW;
            }
        } else {
            owner = userName;
            save();
            return DBStatusType.NO_DATA;
        }
    }

    /**
     * Runs setToDB on each record in list order; a null or empty list does nothing.
     */
    public static synchronized <T extends SugarRecordComparable> void setToDB(boolean checkDoubledRecords, List<T> list) {
        if (MapUtils.isNotEmptyCollection(list)) {
                    for (T record : list) {
                        record.setToDB(checkDoubledRecords);
                    }
        }
    }

    /**
     * With checking on and a non-empty listOld, stored records missing from listNew are deleted
     * first. With an empty listOld there is nothing to compare, so checking is turned off and
     * every new record is saved directly as NO_DATA.
     */
    public static synchronized <T extends SugarRecordComparable> void setToDB(boolean checkDoubledRecords, List<T> listOld, List<T> listNew) {
        if (checkDoubledRecords) {
            if (MapUtils.isEmptyCollection(listOld)) {
                checkDoubledRecords=false;
            } else {
                removeUnnecessaryRecordsInDB(listOld, listNew);
            }
        }

        setToDB(checkDoubledRecords, listNew);
    }

    /**
     * Deletes each old record whose model id, compared with equals, appears nowhere in listNew.
     * Records whose ids appear in both lists are left for setToDB to compare field by field. The
     * work grows with the size of the old list times the size of the new list.
     */
    private static synchronized <T extends SugarRecordComparable> void removeUnnecessaryRecordsInDB(List<T> listOld, List<T> listNew) {
        if (MapUtils.isEmptyCollection(listOld)) {
            return;
        }
        Log.d(TAG, "[downloading] removeUnnecessaryRecordsInDB start");
        for(T recOld : listOld) {
            boolean isFound = false;
            for (T recNew : listNew) {
                if (recOld.getModelId().equals(recNew.getModelId())) {
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                Log.d(TAG, "[downloading] removeUnnecessaryRecordsInDB delete object " + recOld.getModelIdVariableName() + " : " + recOld.getModelId());
                recOld.delete();
            }
        }
    }

    // A missing or empty new value counts as unchanged.
    protected boolean equalsOrNewValueIsNull(Comparable oldInfo, Comparable newInfo) {
        if ((oldInfo != null) && (newInfo == null)) {
            return true;
        }

        if ((oldInfo instanceof String) && (newInfo instanceof String)) {
            if (!"".equals(oldInfo) && "".equals(newInfo)) {
                return true;
            }
        }
        // Exactly one side null means different, so old null and new "x" gives false; the reverse
        // case already returned true above.
        if (oldInfo == null ^ newInfo == null) {
            return false;
        }
        // Both values are null here, so they count as equal.
        if (oldInfo == null) {
            return true;
        }
        return oldInfo.equals(newInfo);
    }

    /**
     * Same rule for lists: a null new list, or an empty new list against a non-empty old one,
     * counts as unchanged. Otherwise the lists are compared with List.equals, which checks
     * elements in order.
     */
    protected boolean equalsOrNewValueIsNull(List<?> oldInfo, List<?> newInfo) {
        if ((oldInfo != null) && (newInfo == null)) {
            return true;
        }

        // newInfo cannot be null here: a null newInfo with a non-null oldInfo returned above, and
        // a null oldInfo stops the check at its first test.
        if ((oldInfo != null) && !oldInfo.isEmpty() && newInfo.isEmpty()) {
            return true;
        }

        if (oldInfo == null ^ newInfo == null) {
            return false;
        }
        if (oldInfo == null) {
            return true;
        }
        return oldInfo.equals(newInfo);
    }

    /**
     * Null-tolerant comparison without the allowance for an empty new value: two nulls are equal,
     * and a single null is not.
     */
    protected boolean equals(Comparable oldInfo, Comparable newInfo) {
        if (oldInfo == null ^ newInfo == null) {
            return false;
        }
        if (oldInfo == null) {
            return true;
        }
        return oldInfo.equals(newInfo);
    }

    /**
     * One page from a collection endpoint: getCount is the server's total across all pages and
     * getList holds this page's items.
     */
    public abstract static class Collection<T extends SugarRecordComparable> {
        public abstract int getCount();

        public abstract List<T> getList();
    }

    /**
     * Mutable state shared by one download's calls and callbacks, whose public fields callers fill
     * before starting. result gathers every item received, and listOld holds the stored records
     * that are compared against it at the end.
     */
    public static class DownloaderHelper <T extends SugarRecordComparable> {
        public ItemSelectionListener.ItemKind recordType;
        public Context context;
        /**
         * Grows by each saved page's size in the collection callback until it reaches
         * allItemsCount, which ends the download.
         */
        public int downloadedItemsCount = 0;
        public int allItemsCount = 0;
        public boolean downloadingEnd = false;

        public Class callingService;

        private List<T> result = new ArrayList<>();
        public List<T> listOld = new ArrayList<>();

        public boolean saveInDB = true;
        public boolean checkDoubledRecordsFlag = true;

        /**
         * Deletes stored listOld records that are missing from the accumulated result, so it only
         * makes sense once result holds every page. It is skipped when saving or duplicate
         * checking is off.
         */
        private void removeUnnecessaryRecordsInDB() {
            Log.d(TAG, "[downloading] removeUnnecessaryRecordsInDB in helper");
            if (saveInDB && checkDoubledRecordsFlag) {
                SugarRecordComparable.removeUnnecessaryRecordsInDB(listOld, result);
            }
        }

        /**
         * Called once the full result is known; it does nothing here so subclasses can override
         * it.
         */
        public void onDownloadEnd(final List<Object> newItems) {

        }
    }

    /**
     * Callback for single-record endpoints. It saves the body with the helper's flags and then
     * broadcasts success, token expiry for 401 or 403, or failure. The calling service is stopped
     * whenever both it and the context are set.
     */
    public static <T extends SugarRecordComparable> Callback<T> getDownloadCallback(final DownloaderHelper helper) {
        return new  Callback<T>() {
            private void stopService() {
                if (helper.callingService != null && helper.context != null) {
                    helper.context.stopService(new Intent(helper.context, helper.callingService));
                }
            }

            @Override
            public void onFailure(final Call<T> call, final Throwable t) {
                AppBroadcasts.sendDownloadFailure(helper.context, helper.recordType);
                stopService();
            }

            @Override
            public void onResponse(final Call<T> call, final Response<T> resp) {
                stopService();
                if (resp.isSuccessful() && resp.body() != null) {
                    if (helper.saveInDB) {
                        resp.body().setToDB(helper.checkDoubledRecordsFlag);
                    }
                    AppBroadcasts.sendDownloadSuccess(helper.context, helper.recordType);
                } else if (resp.code() == 401 || resp.code() == 403) {
                    AppBroadcasts.sendTokenExpired(helper.context, false);
                } else {
                    AppBroadcasts.sendDownloadFailure(helper.context, helper.recordType);
                    stopService();
                }
            }
        };
    }

    // Returns the total item count, or one of the negative error codes.
    public static <T extends Collection> int downloadCollectionFirstPart(final Call<T> call, final DownloaderHelper helper) {
        // call.execute blocks until the first page arrives, so this method has to run off the main
        // thread.
        try {
            final Response<T> resp = call.execute();
            try {
                if (resp.isSuccessful() && resp.body() != null) {
                    // An empty first page returns EMPTY_ERROR without touching the database or
                    // calling onDownloadEnd.
                    if (MapUtils.isEmptyCollection(resp.body().getList())) {
                        return EMPTY_ERROR;
                    }
                    Log.d(TAG, "[downloading] " + helper.recordType.name() + " -> downloaded ["  + resp.body().getList().size() + "-" + resp.body().getCount() + "]");
                    helper.result.addAll(resp.body().getList());
                    // If the server total is larger than this page, more pages follow: this page
                    // is saved in the background and the total is returned so the caller can fetch
                    // the rest, and the collection callback finishes the download. Otherwise this
                    // is the only page, so it is saved, stale records are removed and
                    // onDownloadEnd is called here. For example, a count of 120 with 50 items
                    // takes the first branch and returns 120.
                    if (resp.body().getCount() > resp.body().getList().size()) {
                        new AsyncTask<List<SugarRecordComparable>, Void, Void>() {
                            @Override
                            @SafeVarargs
                            protected final Void doInBackground(final List<SugarRecordComparable>... params) {
                                if (helper.saveInDB) {
                                    setToDB(helper.checkDoubledRecordsFlag, params[0]);
                                }
                                return null;
                            }
                        }.execute(resp.body().getList());
                    } else {
                        if (helper.saveInDB) {
                            setToDB(helper.checkDoubledRecordsFlag, resp.body().getList());
                            helper.removeUnnecessaryRecordsInDB();
                        }
                        helper.onDownloadEnd(helper.result);
                    }
                    return resp.body().getCount();
                } else {
                    // For unsuccessful responses, 401 and 403 map to EXPIRED_ERROR and every other
                    // code to UNKNOWN_ERROR.
                    if (resp.code() == 401 || resp.code() == 403) {
                        return EXPIRED_ERROR;
                    } else {
                        Log.d(TAG, "[downloading] " + helper.recordType.name() + " -> No Item found");
                        return UNKNOWN_ERROR;
                    }
                }
            } catch (final Throwable e) {
                // Any error while reading or saving the page becomes UNKNOWN_ERROR.
                Log.e(TAG, e.getLocalizedMessage());
                e.printStackTrace();
                return UNKNOWN_ERROR;
            }
        } catch (final IOException e) {
            e.printStackTrace();
            // SSLProtocolException is a subclass of IOException, so SSL failures are picked out
            // here and return SSL_ERROR.
            if (e instanceof javax.net.ssl.SSLProtocolException) {
                return SSL_ERROR;
            }
            return UNKNOWN_ERROR;
        }
    }

    /**
     * Callback for the later pages of a collection. Each non-empty page is added to helper.result
     * and saved in a background task, and onPostExecute adds the page size to
     * downloadedItemsCount. The page that brings that count to allItemsCount or above ends the
     * download: it removes stale records, calls onDownloadEnd and broadcasts success. An empty
     * successful page is reported as a failure.
     */
    public static <T extends Collection> Callback<T> getDownloadCollectionCallback(final DownloaderHelper helper) {
        return new  Callback<T>() {

            @Override
            public void onFailure(final Call<T> call, final Throwable t) {
                AppBroadcasts.sendDownloadFailure(helper.context, helper.recordType);
                if (t instanceof javax.net.ssl.SSLProtocolException) {
                    Log.i(TAG, t.toString() + "SSL EXCEPION");
                }
            }

            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResponse(final Call<T> call, final Response<T> resp) {
                if (helper.result == null) {
                    helper.result = new ArrayList<>();
                }
                if (resp.isSuccessful() && resp.body() != null && MapUtils.isNotEmptyCollection(resp.body().getList())) {
                    helper.result.addAll(resp.body().getList());
                    new AsyncTask<List<SugarRecordComparable>, Void, List<SugarRecordComparable>>() {
                        @Override
                        @SafeVarargs
                        protected final List<SugarRecordComparable> doInBackground(final List<SugarRecordComparable>... params) {
                            if (helper.saveInDB) {
                                setToDB(helper.checkDoubledRecordsFlag, params[0]);
                            }
                            return params[0];
                        }

                        @Override
                        protected void onPostExecute(final List<SugarRecordComparable> result) {
                            helper.downloadedItemsCount = helper.downloadedItemsCount + result.size();
                            // For example, with allItemsCount 120 and pages of 50, 50 and 20, the
                            // third page raises the count to 120 and ends the download.
                            // allItemsCount must be set before pages arrive, because with its
                            // default of 0 the first page would end the download.
                            if (helper.downloadedItemsCount >= helper.allItemsCount) {
                                helper.downloadingEnd = true;
                                helper.removeUnnecessaryRecordsInDB();
                                helper.onDownloadEnd(helper.result);
                                AppBroadcasts.sendDownloadSuccess(helper.context, helper.recordType);
                            }
                        }
                    }.execute(resp.body().getList());
                } else if (resp.code() == 401 || resp.code() == 403) {
                    AppBroadcasts.sendTokenExpired(helper.context, false);
                } else {
                    AppBroadcasts.sendDownloadFailure(helper.context, helper.recordType);
                }
            }
        };
    }

    /**
     * Callback for endpoints that return a plain list. Stale-record removal runs before the list
     * is saved in the background, and success is broadcast afterwards even when saving is off.
     */
    public static <T extends SugarRecordComparable> Callback<List<T>> getDownloadListCallback(final DownloaderHelper helper) {
        return new  Callback<List<T>>() {
            @Override
            @SuppressLint("StaticFieldLeak")
            public void onResponse(final Call<List<T>> call, final Response<List<T>> resp) {
                if (resp.isSuccessful()) {
                    new AsyncTask<List<T>, Void, Void>() {
                        @Override
                        @SafeVarargs
                        protected final Void doInBackground(final List<T>... params) {
                            if (helper.saveInDB) {
                                helper.removeUnnecessaryRecordsInDB();
                                setToDB(helper.checkDoubledRecordsFlag, params[0]);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(final Void result) {
                            AppBroadcasts.sendDownloadSuccess(helper.context, helper.recordType);
                        }
                    }.execute(resp.body());
                } else if (resp.code() == 401 || resp.code() == 403) {
                    AppBroadcasts.sendTokenExpired(helper.context, false);
                } else {
                    AppBroadcasts.sendDownloadFailure(helper.context, helper.recordType);
                }
            }

            @Override
            public void onFailure(final Call<List<T>> call, final Throwable t) {
                AppBroadcasts.sendDownloadFailure(helper.context, helper.recordType);
            }
        };
    }
}

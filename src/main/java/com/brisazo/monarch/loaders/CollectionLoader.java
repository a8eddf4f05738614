/*
 * Downloads a collection in pages whose size, dataPortion, is stored per item kind under
 * "DATA_PORTION_FOR" plus the kind's name, defaulting to 10024. The first page is fetched through
 * SugarRecordComparable.downloadCollectionFirstPart, which returns the total item count or a
 * negative code. On -1 the page size is halved, stored, and the download is retried recursively.
 * Remaining pages are enqueued asynchronously and share one DownloaderHelper.
 */
package com.brisazo.monarch.loaders;

import android.content.Context;
import android.util.Log;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.sugarModel.SugarRecordComparable;

import java.util.List;

import app.fleet.AppBroadcasts;
import app.fleet.ItemSelectionListener;
import retrofit2.Call;

public abstract class CollectionLoader<T extends SugarRecordComparable.Collection> extends DownloadingLoader {
    private static final String TAG = CollectionLoader.class.getName();

    private int dataPortion;

    public abstract Call<T> getCall(int skip, int take);

    private void download() {
        Call<T> call = getCall(0, dataPortion);

        // The helper is filled from this loader's overridable hooks, and its onDownloadEnd
        // forwards to this loader's onDownloadEnd.
        SugarRecordComparable.DownloaderHelper dh = new SugarRecordComparable.DownloaderHelper() {
            @Override
            public void onDownloadEnd(List records) {
                CollectionLoader.this.onDownloadEnd(records);
            }
        };
        dh.saveInDB = saveInDB();
        dh.checkDoubledRecordsFlag = checkDoubledRecordsFlag();
        dh.recordType = dataType;
        dh.listOld = getOldListOfAllElements();
        dh.context = getContext();

        int allItemsCount = SugarRecordComparable.downloadCollectionFirstPart(call, dh);

        // Each -1 halves the page size, for example 10024, 5012, 2506 down to 1, which is 12
        // halvings; at 1 the size is reset to 10024 and a failure is broadcast.
        if (allItemsCount == -1) {
            if (dataPortion >= 2) {
                dataPortion /= 2;
                Log.d(TAG, "[downloading] " + dataType.name() + " -> dataPortion divided to " + dataPortion + " items (SSL error)");
                MonarchApplication.getPreferences(getContext()).edit().putInt("DATA_PORTION_FOR" + dataType.name(), dataPortion).apply();
                download();
            } else {
                Log.d(TAG, "[downloading] " + dataType.name() + " -> FAILED dataPortion divided to much (SSL error)");
                MonarchApplication.getPreferences(getContext()).edit().putInt("DATA_PORTION_FOR" + dataType.name(), 10024).apply();
                AppBroadcasts.sendDownloadFailure(getContext(), dataType);
            }
        } else if (allItemsCount == -2) {
            dh.onDownloadEnd(null);
            AppBroadcasts.sendDownloadFailure(getContext(), dataType);
        } else if (allItemsCount == -4) {
            dh.onDownloadEnd(null);
            AppBroadcasts.sendDownloadFailure(getContext(), dataType);
        } else if (allItemsCount == -3) {
            dh.onDownloadEnd(null);
            AppBroadcasts.sendTokenExpired(getContext(), false);
        } else if (allItemsCount - dataPortion > 0) {
            dh.allItemsCount = allItemsCount;
            dh.downloadedItemsCount = dataPortion;
            for (int i = dataPortion - 1; i < dh.allItemsCount; i += dataPortion) {
                Log.d(TAG, "[downloading] " + dataType.name() + " -> part [" + i + "-" + Math.min(i + dataPortion,allItemsCount) + "]");
                getCall(i, dataPortion).enqueue(SugarRecordComparable.getDownloadCollectionCallback(dh));
            }
        } else {
            // Success is broadcast here only when the first page held everything.
            AppBroadcasts.sendDownloadSuccess(getContext(), dataType);
        }
    }

    /**
     * Hook for subclasses, called with the downloaded records or with null on an error code; it
     * does nothing by default.
     */
    protected void onDownloadEnd(List<Object> records) {

    }

    protected CollectionLoader(Context context, ItemSelectionListener.ItemKind dataType) {
        super(context);
        this.dataType = dataType;
        dataPortion = MonarchApplication.getPreferences(context).getInt("DATA_PORTION_FOR" + dataType.name(), 10024);
    }

    private final ItemSelectionListener.ItemKind dataType;

    /**
     * Always returns null; downloaded data goes to the database and broadcasts instead of
     * deliverResult.
     */
    @Override
    public Object loadInBackground() {
        download();
        return null;
    }
}

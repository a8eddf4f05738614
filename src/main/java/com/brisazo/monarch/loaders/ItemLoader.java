/*
 * Loads a single record by copying this loader's hooks into a DownloaderHelper and enqueuing
 * getCall with SugarRecordComparable's download callback. The callback handles saving and
 * notification, so loadInBackground returns null right after enqueuing.
 */
package com.brisazo.monarch.loaders;

import android.content.Context;

import com.brisazo.monarch.sugarModel.SugarRecordComparable;

import app.fleet.ItemSelectionListener;
import retrofit2.Call;

public abstract class ItemLoader<T extends SugarRecordComparable> extends DownloadingLoader {

    public abstract Call<T> getCall();

    protected ItemLoader(Context context, ItemSelectionListener.ItemKind dataType) {
        super(context);
        this.dataType = dataType;
    }

    private final ItemSelectionListener.ItemKind dataType;

    private void download() {
        SugarRecordComparable.DownloaderHelper downloaderHelper = new SugarRecordComparable.DownloaderHelper();
        downloaderHelper.context = getContext();
        downloaderHelper.recordType = dataType;
        downloaderHelper.saveInDB = saveInDB();
        downloaderHelper.listOld = getOldListOfAllElements();
        downloaderHelper.checkDoubledRecordsFlag = checkDoubledRecordsFlag();

        getCall().enqueue(SugarRecordComparable.getDownloadCallback(downloaderHelper));
    }

    @Override
    public Object loadInBackground() {
        download();
        return null;
    }
}

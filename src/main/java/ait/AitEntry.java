/*
 * Carries one decoded application entry, its control code and URL, as media metadata that can be
 * sent through a Parcel. writeToParcel writes the URL before the control code, and CREATOR reads
 * them back in that same order, so the two must change together.
 */
package ait;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.Metadata;

import androidx.media3.common.util.Assertions;

/**
 * Application entry of an AIT: its control code and URL.
 */
public final class AitEntry implements Metadata.Entry, Parcelable {

    public final int controlCode;
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeInt(this.controlCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AitEntry> CREATOR =
            new Parcelable.Creator<AitEntry>() {
                @Override
                public AitEntry createFromParcel(Parcel in) {
                    // A null URL read back makes checkNotNull throw, so a rebuilt entry always has
                    // a URL.
                    String url = Assertions.checkNotNull(in.readString());
                    int controlCode = in.readInt();
                    return new AitEntry(controlCode, url);
                }

                @Override
                public AitEntry[] newArray(int size) {
                    return new AitEntry[size];
                }
            };

    public String toString() {
        return "Ait(controlCode=" + controlCode + ",url=" + this.url + ")";
    }
}

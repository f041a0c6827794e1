/*
 * Holds one application entry decoded from an application information table, pairing its control
 * code with the complete URL. It adds nothing to media info and wraps no other metadata format, so
 * both wrapped-metadata getters return null.
 */
package app.ait;

import android.os.Parcel;
import android.os.Parcelable;

import app.metadata.MediaInfoBuilder;
import app.metadata.MetadataItem;
import app.metadata.SourceCreator;
import app.metadata.TrackFormat;

public final class AitEntry implements MetadataItem {
    public final int controlCode;
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override public void populateMediaInfo(MediaInfoBuilder builder) {}

    @Override public TrackFormat getWrappedMetadataFormat() {
        return null;
    }

    @Override public byte[] getWrappedMetadataBytes() {
        return null;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * The URL is written before the control code, so whatever reads the parcel must take them in
     * that order.
     */
    @Override public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(url);
        parcel.writeInt(controlCode);
    }

    @Override public String toString() {
        return "Ait(controlCode=" + controlCode
            + ",url=" + url + ")";
    }

    public static final Parcelable.Creator<AitEntry> CREATOR =
        new SourceCreator(0x06);
}

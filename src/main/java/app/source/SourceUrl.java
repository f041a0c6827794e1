/*
 * Immutable parcelable record holding an id, an EPG id and a stream URL. Equality and hashing
 * cover all three fields, and the id is dereferenced directly, so it must be non-null.
 */
package app.source;

import android.os.Parcel;
import android.os.Parcelable;

import creators.SourceCreator;

import media.Constants;

public final class SourceUrl extends BaseItem {
    public final String epgId, url;

    public SourceUrl(String id, String epgId, String url) {
        super(id); this.epgId = epgId; this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SourceUrl u = (SourceUrl) o;
        return id.equals(u.id) && Constants.equal(epgId, u.epgId) && Constants.equal(url, u.url);
    }

    @Override
    public int hashCode() {
        // The seed 527 is 17 × 31, so this is the usual 17/31 hash pattern; a null epgId or url
        // contributes 0.
        int r = 527 + id.hashCode();
        r = 31 * r + (epgId != null ? epgId.hashCode() : 0);
        r = 31 * r + (url != null ? url.hashCode() : 0);
        return r;
    }

    @Override
    public String toString() { return id + ": url=" + url; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(epgId);
        dest.writeString(url);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them (id, epgId, url); reordering
     * one side without the other swaps the values.
     */
    public SourceUrl(Parcel p) { super(p.readString()); epgId = p.readString(); url = p.readString(); }

    public static final Parcelable.Creator<SourceUrl> CREATOR = new SourceCreator(20);
}

/*
 * Holds a list of device search results, each with an address, a name and a ConnectionState.
 * Callers add, clear, index and look up results by address. writeToParcel writes a count followed
 * by three values per entry, and the Parcel constructor reads them back in that order. CREATOR is
 * a SearchResultListCreator instance.
 */
package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class SearchResultList implements Parcelable {

    private LinkedList<SearchResult> results = new LinkedList<>();

    public static class SearchResult {
        public String address;
        public String name;
        public ConnectionState status = ConnectionState.Unknown;
    }

    /**
     * Parcels store this by ordinal, so reordering or inserting constants changes how existing
     * parcel data is read.
     */
    public enum ConnectionState {
        Unknown,
        Inactive,
        Connecting,
        Connected
    }

    /**
     * Scans the list in order and returns the first matching index, or -1 when the address is null
     * or nothing matches.
     */
    public int indexOfAddress(String address) {
        int result = -1;
        if(address!=null) {
            int total = results.size();
            for (int i = 0; i < total; ++i) {
                SearchResult found = results.get(i);
                if (address.equals(found.address)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isEmpty() { return results.size()==0; }

    /**
     * Returns the backing list itself, so any change made through it changes this object.
     */
    public List<SearchResult> getResults() {
        return results;
    }

    public int size() {
        return results.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(results.size());
        for(SearchResult next: results) {
            parcel.writeString(next.address);
            parcel.writeString(next.name);
            parcel.writeInt(next.status.ordinal());
        }
    }

    public static final Creator<SearchResultList> CREATOR = new SearchResultListCreator();

    public SearchResultList() {
    }

    public SearchResult getResult(int i) {
        return results.get(i);
    }

    /**
     * Reads the count, then the address, name and ordinal for each entry; an ordinal outside the
     * enum throws ArrayIndexOutOfBoundsException.
     */
    SearchResultList(Parcel in) {

        int total = in.readInt();
        for(int i=0;i<total;++i) {
            SearchResult next = new SearchResult();
            next.address = in.readString();
            next.name = in.readString();
            next.status = ConnectionState.values()[in.readInt()];
            results.add(next);
        }
    }

    public void addResult(SearchResult nextResult) {
        results.add(nextResult);
    }

    public void clearResults() {
        results.clear();
    }
}

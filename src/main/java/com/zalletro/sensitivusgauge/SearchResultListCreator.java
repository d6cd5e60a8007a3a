/*
 * Lets Android rebuild SearchResultList objects from a Parcel through its Parcel constructor, and
 * allocate arrays of them.
 */
package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;

class SearchResultListCreator
    implements Parcelable.Creator<SearchResultList> {
  @Override
  public SearchResultList createFromParcel(Parcel source) {
    return new SearchResultList(source);
  }

  @Override
  public SearchResultList[] newArray(int size) {
    return new SearchResultList[size];
  }
}

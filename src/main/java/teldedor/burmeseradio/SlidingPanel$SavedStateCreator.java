package teldedor.burmeseradio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates SlidingPanel$SavedState from a Parcel for SavedState.CREATOR.
 */
class SlidingPanel$SavedStateCreator implements Parcelable.Creator<SlidingPanel$SavedState> {
  @Override
  public SlidingPanel$SavedState createFromParcel(Parcel in) {
    return new SlidingPanel$SavedState(in);
  }

  @Override
  public SlidingPanel$SavedState[] newArray(int size) {
    return new SlidingPanel$SavedState[size];
  }
}

/*
 * Parcelable view state carrying one int, savedValue, written after the superclass state; the
 * Parcel constructor must read it back in that same order.
 */
package teldedor.burmeseradio;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
  int savedValue;
  public static final Parcelable.Creator CREATOR
      = new SlidingPanel$SavedStateCreator();

  SlidingPanel$SavedState(Parcel in) {
    super(in);
    savedValue = in.readInt();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(savedValue);
  }
}

/*
 * Saves a view's state as its parent state plus a map of Bundles keyed by string. writeToParcel
 * writes the parent state first, then a count, a key array and a Bundle array. The private
 * constructor reads them back in the same order when called through CREATOR.
 */
package app.state2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;

/**
 * 継承可能なSavedState.
 */
public class ExtendableSavedState extends androidx.customview.view.AbsSavedState {
    /**
     * Filled by callers before the state is written. When parceled, keys and Bundles are paired by
     * their index in the map.
     */
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);

        // Must mirror writeToParcel: the count, then the keys, then the Bundles. Both arrays are
        // sized to the count so their lengths match what was written.
        final int N = in.readInt();
        final String[] F1 = new String[N];
        in.readStringArray(F1);
        final Bundle[] F2 = new Bundle[N];
        in.readTypedArray(F2, Bundle.CREATOR);

        states = new SimpleArrayMap<>(N);
        for (int i = 0; i < N; i++) {
            states.put(F1[i], F2[i]);
        }
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        final int N = states.size();
        out.writeInt(N);
        final String[] F1 = new String[N];
        final Bundle[] F2 = new Bundle[N];
        for (int i = 0; i < N; ++i)
        {
            F1[i] = states.keyAt(i);
            F2[i] = states.valueAt(i);
        }
        out.writeStringArray(F1);
        out.writeTypedArray(F2, 0);
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader loader) {
            return new ExtendableSavedState(parcel, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel) {
            // Without a class loader, the parent state is read with null. The ClassLoaderCreator
            // overload above is used when the platform supplies a loader.
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int i) {
            return new ExtendableSavedState[i];
        }
    };
}

package nl.obvorix.framework.os;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link Parcelable.Creator} that reads its objects from a {@link Parcel} as serialized objects.
 * 
 * @param <T> The class instanced by this {@link Parcelable.Creator}.
 */
public class SerialParcelableCreator<T> implements Parcelable.Creator<T> {

    @SuppressWarnings("unchecked")
    @Override
    public T createFromParcel(final Parcel in) {
        // The cast is unchecked, so a parcel holding a different serialized type fails only where
        // the result is used as T.
        return (T) in.readSerializable();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(final int size) {
        // The array's runtime type is Object[], so assigning it to a concrete array type such as
        // String[] throws ClassCastException.
        return (T[]) new Object[size];
    }
}

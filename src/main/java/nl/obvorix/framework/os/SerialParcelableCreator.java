package nl.obvorix.framework.os;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * A {@link Parcelable.Creator} that reads its objects from a {@link Parcel} as serialized objects.
 * 
 * @param <T> The class instanced by this {@link Parcelable.Creator}.
 */
public class SerialParcelableCreator<T> implements Parcelable.Creator<T> {

    private final Class<T> type;

    /**
     * @param type The class instanced by this creator, which newArray makes its arrays of.
     */
    public SerialParcelableCreator(Class<T> type) {
        this.type = type;
    }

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
        return (T[]) Array.newInstance(type, size);
    }
}

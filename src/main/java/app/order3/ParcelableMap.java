/*
 * Wraps a Map so it can travel in a Parcel, such as an Intent extra. writeToParcel writes it with
 * Parcel.writeMap, and CREATOR rebuilds it through the Parcel constructor.
 */
package app.order3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ParcelableMap<K, V> implements Parcelable
{
    Map<K, V> map;

    /**
     * Android unmarshals Parcelable types through a public static field named CREATOR, so this
     * field must keep that name.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public ParcelableMap createFromParcel(Parcel in) {
            return new ParcelableMap(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };

    public ParcelableMap()
    {
        super();
    }

    public ParcelableMap(Map<K, V> map)
    {
        // A null argument leaves map null.
        if (map != null)
        {
            this.map = map;
        }
    }

    public ParcelableMap(Parcel in)
    {
        // The rebuilt map is always a HashMap, whatever type was written. Values are read with the
        // class loader that loaded Map.
        this.map = new HashMap<>();
        in.readMap(this.map, Map.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeMap(this.map);
    }

    public Map<K, V> getMap()
    {
        return this.map;
    }

    public void setMap(Map<K, V> map)
    {
        this.map = map;
    }
}

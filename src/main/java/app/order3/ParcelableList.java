/*
 * Wraps a list so it can travel in an Intent or Bundle as a Parcelable. writeToParcel writes the
 * items with Parcel.writeList, and CREATOR rebuilds them through the Parcel constructor into a new
 * ArrayList.
 */
package app.order3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Android平台可传递的list
 */
public class ParcelableList<T> implements Parcelable {

	public static final  Parcelable.Creator<ParcelableList> CREATOR = new Creator<ParcelableList>() {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public ParcelableList createFromParcel(Parcel source) {
			return new ParcelableList(source);
		}

		@Override
		public ParcelableList[] newArray(int size) {
			return new ParcelableList[size];
		}
	};

	private List<T> items;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ParcelableList(Parcel in) {
		items = new ArrayList<T>();
		in.readList(items , List.class.getClassLoader());
	}

	/**
	 * Leaves items null until setItems is called.
	 */
	public ParcelableList() {
		super();
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to it are what gets
	 * written.
	 */
	public ParcelableList(List<T> items) {
		super();
		this.items = items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(items);
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
	}

}

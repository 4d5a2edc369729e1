/*
 * Holds one price choice of a payment method and passes it between screens as a Parcelable,
 * usually inside a Payment's ratios list. The private Parcel constructor, reached through CREATOR,
 * reads the fields back in the order writeToParcel writes them.
 */
package com.lormebex.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One price choice of a payment method: what it costs and what the player gets.
 */
public class Ratio implements Parcelable {

	public float price;

	public float amount;

	public String unit;

	public String productId;

	public int rewardAmount;

	public String rewardName;

	public Ratio() {
	}

	/**
	 * The read order must match writeToParcel field for field. Moving one read or write shifts
	 * every value after it.
	 */
	private Ratio(Parcel in) {
		price = in.readFloat();
		amount = in.readFloat();
		unit = in.readString();
		productId = in.readString();
		rewardAmount = in.readInt();
		rewardName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(price);
		dest.writeFloat(amount);
		dest.writeString(unit);
		dest.writeString(productId);
		dest.writeInt(rewardAmount);
		dest.writeString(rewardName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The label of the amount lists. */
	@Override
	public String toString() {
		// A float always prints with a decimal part, and no space is added. For example, amount
		// 1000 with unit "Gold" gives "1000.0Gold".
		return String.valueOf(amount) + unit;
	}

	public static final Parcelable.Creator<Ratio> CREATOR = new Parcelable.Creator<Ratio>() {
		public Ratio createFromParcel(Parcel in) {
			return new Ratio(in);
		}

		public Ratio[] newArray(int size) {
			return new Ratio[size];
		}
	};
}

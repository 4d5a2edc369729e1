package com.lormebex.sdk.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A payment method of the app, as the backend lists it.
 */
public class Payment implements Parcelable {

	/** The sub pay gate id that orders of this method are sent with. */
	public int id;

	public String name;

	/** Which screen pays with it: gp, mol, mycard, tm, zest or rixty. */
	public String type;

	public String summary;

	public String currency;

	public String publicKey;

	public List<Ratio> ratios = new ArrayList<Ratio>();

	/** The wallet route of a MOL or MyCard method. */
	public Payment walletPayment;

	/** The billing route of a MyCard method. */
	public Payment billingPayment;

	public Payment() {
	}

	private Payment(Parcel in) {
		id = in.readInt();
		name = in.readString();
		type = in.readString();
		summary = in.readString();
		currency = in.readString();
		publicKey = in.readString();
		in.readTypedList(ratios, Ratio.CREATOR);
		walletPayment = in.readParcelable(Payment.class.getClassLoader());
		billingPayment = in.readParcelable(Payment.class.getClassLoader());
	}

	public String getSummary(Context context) {
		return summary;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(type);
		dest.writeString(summary);
		dest.writeString(currency);
		dest.writeString(publicKey);
		dest.writeTypedList(ratios);
		dest.writeParcelable(walletPayment, flags);
		dest.writeParcelable(billingPayment, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The label of the payment list. */
	@Override
	public String toString() {
		return name;
	}

	public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
		public Payment createFromParcel(Parcel in) {
			return new Payment(in);
		}

		public Payment[] newArray(int size) {
			return new Payment[size];
		}
	};
}

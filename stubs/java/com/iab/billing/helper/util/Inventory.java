// Stand-in for the Google Play in-app billing helper Inventory: the purchases
// still owned (always none here); not the real helper.
package com.iab.billing.helper.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

	public Inventory() {
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>();
	}
}

// Stand-in for the Google Play in-app billing helper Purchase: the raw
// purchase JSON and its signature; not the real helper.
package com.iab.billing.helper.util;

public class Purchase {

	private final String originalJson;
	private final String signature;

	public Purchase(String jsonPurchaseInfo, String signature) {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}

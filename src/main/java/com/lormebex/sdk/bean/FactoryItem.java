package com.lormebex.sdk.bean;

/**
 * A card factory of MyCard billing.
 */
public class FactoryItem {

	public String serviceId;

	public String name;

	public String getLabel() {
		return name;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}

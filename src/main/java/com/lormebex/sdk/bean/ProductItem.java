package com.lormebex.sdk.bean;

/**
 * A product of a MyCard billing factory.
 */
public class ProductItem {

	public String serviceId;

	public String name;

	public int price;

	public String getLabel() {
		return name;
	}

	@Override
	public String toString() {
		return getLabel();
	}
}

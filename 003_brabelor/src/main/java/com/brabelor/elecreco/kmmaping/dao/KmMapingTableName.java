/*
 * Supplies the kmMap table key, whose toString returns md_km_map.
 */
package com.brabelor.elecreco.kmmaping.dao;

public enum KmMapingTableName {

	kmMap("md_km_map");

	private String value;

	private KmMapingTableName(String value) {
		this.value = value;
	}

	public String toString() {
		return value.toString();
	}
}

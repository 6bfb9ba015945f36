/*
 * Plain data holder with no logic: each getter returns exactly what its setter last stored, and
 * null before any set.
 */
package com.brilazo.Information;

/**
 * 市: id and name as the address reply gives them (keys "id" and "city").
 */
public class City {
	private String id;
	private String name;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}

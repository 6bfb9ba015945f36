/*
 * Plain data holder like City; setList keeps the caller's list object itself, so later changes to
 * that list show through getList, which is null until set.
 */
package com.brilazo.Information;

import java.util.List;

/**
 * 省: id and name as the address reply gives them (keys "id" and "state"), with its cities.
 */
public class Province {
	private String id;
	private String name;
	private List<City> list;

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
	/**
	 * 该省的市列表
	 */
	public List<City> getList() {
		return list;
	}
	public void setList(List<City> list) {
		this.list = list;
	}
}

/*
 * Turns a JSON object of provinces, keyed by numbers, into Province beans. Each bean holds an id,
 * a name, its numeric key as index, and a list of cities built by City.parseJsonDataAsBeanList.
 * parseJsonDataAsBeanList sorts the keys by number and builds the provinces in ascending order.
 */
package com.brilazo.beans;

import com.brilazo.JsonUtil.JSONParseUtil;
import com.brilazo.collection.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Province extends Base
{
	public static final String ID = "id";
	/**
	 * Province names are read from the "state" key, and cities from the "cities" key.
	 */
	public static final String NAME = "state";
	public static final String CITYS = "cities";
	public static final String tag = "Province";
	
	private int id;
	private String name;
	private int index;
	private List<City> citys;
	
	public int getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = StringUtils.toInt(id, -1);
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public int getIndex()
	{
		return index;
	}
	public void setIndex(int index)
	{
		this.index = index;
	}
	public List<City> getCitys()
	{
		return citys;
	}
	public void setCitys(List<City> citys)
	{
		this.citys = citys;
	}
	
	
	
	
	
	/**
	 * Returns null only when jsonData does not parse as a JSONObject. The city list is whatever
	 * City.parseJsonDataAsBeanList returns for the "cities" text.
	 */
	public static Province parseJsonDataAsBean(String jsonData,int index){
		Province province = new Province();
		province.setIndex(index);
		JSONParseUtil jsonParseUtil = null;
		try {
			jsonParseUtil = new JSONParseUtil(new JSONObject(jsonData));
		} catch (JSONException e) {
			return null;
		}
		province.setId(jsonParseUtil.getString(ID));
		province.setName(jsonParseUtil.getString(NAME));
		province.setCitys(City.parseJsonDataAsBeanList(jsonParseUtil.getString(CITYS)));
		return province;
	}

	/**
	 * Any exception during parsing makes the whole call return null, never a partial list. The
	 * call also returns null when the object has no keys.
	 */
	public static List<Province> parseJsonDataAsBeanList(String jsonData) {
		try {
			JSONObject info = new JSONObject(jsonData);
			if(info==null) return null;
			JSONArray dataNames = info.names();
			if(dataNames == null) return null;
			if(dataNames.length()<1) return null;
			
			List<Province> provinces = new ArrayList<Province>();
			try
			{
				int[] listint = new int[dataNames.length()];
				for (int i = 0; i < dataNames.length(); i++) {
					listint[i] = StringUtils.toInt(dataNames.getString(i), -1);
				}
				Arrays.sort(listint);
				// Provinces are added in ascending key order, so keys "3", "1" and "2" give
				// provinces 1, 2, 3. A member that fails to parse becomes a null entry.
				for (int i = 0; i < listint.length; i++) {
					provinces.add(parseJsonDataAsBean(info.getString(listint[i]+""),listint[i]));
				}
				return provinces;
			}
			catch (Exception e)
			{

			}
		} catch (Exception e) {
			
		}
		
		return null;
	}
	
}

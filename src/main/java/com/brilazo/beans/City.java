/*
 * Reads the cities of one province from a JSON object into City beans, ordered by the numeric keys
 * of that object.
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

/**
 * A city of a province, from the "cities" object of area/provinces: {"<n>":{"id":..,"city":..}}.
 */
public class City extends Base
{
	public static final String ID = "id";
	public static final String NAME = "city";
	
	private int id;
	private String name;
	
	public int getId()
	{
		return id;
	}
	public void setId(String id)
	{
		// The id arrives as text and is stored as an int, with -1 given to StringUtils.toInt as
		// the default.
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
	
	/**
	 * Returns null when the text does not parse as an object.
	 */
	public static City parseJsonDataAsBean(String jsonData){
		// The bean is created before parsing and simply dropped when the text is not an object.
		City city = new City();
		JSONParseUtil jsonParseUtil = null;
		try {
			jsonParseUtil = new JSONParseUtil(new JSONObject(jsonData));
		} catch (JSONException e) {
			return null;
		}
		city.setId(jsonParseUtil.getString(ID));
		city.setName(jsonParseUtil.getString(NAME));
		return city;
	}

	/**
	 * Reads the "cities" object, whose keys are numbers, one city per key, in ascending key order
	 * like Province. Any failure returns null, not a partial list.
	 */
	public static List<City> parseJsonDataAsBeanList(String jsonData) {
		try {
			JSONObject info = new JSONObject(jsonData);
			JSONArray dataNames = info.names();
			// An object with no keys gives null rather than an empty list.
			if(dataNames == null) return null;
			if(dataNames.length()<1) return null;
			
			List<City> citys = new ArrayList<City>();
			// Keys are sorted as numbers, not as strings: keys "1", "10", "2" give the order 1, 2,
			// 10.
			int[] listint = new int[dataNames.length()];
			for (int i = 0; i < dataNames.length(); i++) {
				listint[i] = StringUtils.toInt(dataNames.getString(i), -1);
			}
			Arrays.sort(listint);
			for (int i = 0; i < listint.length; i++) {
				// Each sorted int is turned back into a key. A key that does not read back as the
				// same text, such as "01", is not found, the lookup throws, and the whole result
				// is null. An entry whose value does not parse as an object is added as null.
				citys.add(parseJsonDataAsBean(info.getString(listint[i]+"")));
			}
			return citys;
		} catch (Exception e) {
			
		}
		return null;
	}
	
}

/*
 * Holds one district's settings and converts them to and from JSON with Gson. serialize and create
 * form a round trip. Gson maps each field by its declared name, such as Id or PrimaryColor, so
 * JSON keys must match these names exactly. UniqueName travels in the JSON even though it has no
 * accessor.
 */
package com.welrivio.stayconnected.data;

import com.google.gson.Gson;

import java.io.Serializable;

public class District implements Serializable {

	private static final long	serialVersionUID	= 8749138493204680892L;

	private String Id;
	private String Name;
	private String State;
	private String Url;
	private String LogoUrl;
	private String PrimaryColor;
	private boolean IsCustom;
	private boolean UseDashboard;
    private String UniqueName;
	
	@Override
	public String toString() {
		// Prints the state, then the name: a State of "OH" and a Name of "Example" give "OH
		// Example", and a null part prints as "null".
		return getState() + " " + getName();
	}
	
	public String getId() {
		return Id;
	}
	 
	public void setId(String id) {
		this.Id = id;
	}
	
	public String getName() {
		return Name;
	}
	
	public void setName(String name) {
		this.Name = name;
	}
	
	public String getState() {
		return State;
	}
	
	public void setState(String state) {
		this.State = state;
	}
	
	public String getUrl() {
		return Url;
	}
	
	public void setUrl(String url) {
		this.Url = url;
	}

	public String getLogoUrl() {
		return LogoUrl;
	}
	
	public void setLogoUrl(String logoUrl) {
		this.LogoUrl = logoUrl;
	}
	
	public String getPrimaryColor() {
		return PrimaryColor;
	}
	
	public void setPrimaryColor(String primaryColor) {
		this.PrimaryColor = primaryColor;
	}
	
	public boolean isCustom() {
		return IsCustom;
	}
	
	public void setCustom(boolean isCustom) {
		this.IsCustom = isCustom;
	}
	
	public boolean isUseDashboard() {
		return UseDashboard;
	}
	
	public void setUseDashboard(boolean useDashboard) {
		this.UseDashboard = useDashboard;
	}
	
	public String serialize() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	public static District create(String json) {
		Gson gson = new Gson();
		// Builds a new District from JSON. Gson ignores keys that have no matching field, and
		// fields missing from the JSON keep their default values.
		return gson.fromJson(json, District.class);
	}
}

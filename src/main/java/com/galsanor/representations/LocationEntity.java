/*
 * Plain holder for a location's name and postal address, with a getter and setter per field and a
 * toString that joins them into one line.
 */
package com.galsanor.representations;

/**
 * A location's name and postal address, as LocationService reads them from locations/{id}.
 */
public class LocationEntity
{
	private String name;
	private String address;
	private String city;
	private String state;
	private String zipcode;

	public LocationEntity()
	{
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	@Override
	public String toString() {
		// Unset fields print as "null". E.g. name "Depot", address "1 Main St", city
		// "Springfield", state "IL" and zipcode "62701" give "Depot, 1 Main St, Springfield, IL
		// 62701".
		return name + ", " + address + ", " + city + ", " + state + " " + zipcode;
	}
}

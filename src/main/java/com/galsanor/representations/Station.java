/*
 * Mutable holder for one station's display data; the full constructor unboxes price, so passing a
 * null Double throws NullPointerException.
 */
package com.galsanor.representations;

public class Station {
	public Station() {}
	
	public Station(int status_icon, String name, String status, Double price, 
			String level_icon) {
		this.status_icon = status_icon;
		this.name = name;
		this.status = status;
		this.price = price;
		this.level_icon = level_icon;
	}
	
	public int status_icon;
	public String name;
	public String status;
	public double price;
	public String level_icon;
}

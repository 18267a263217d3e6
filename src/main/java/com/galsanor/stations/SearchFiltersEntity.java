/*
 * Carries the list search filters between screens; being Serializable lets MapListView read it
 * from the "filtersEntity" intent extra. getListOfLocations turns its int codes and flags into
 * query parameters.
 */
package com.galsanor.stations;

import java.io.Serializable;

public class SearchFiltersEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	private int filterStatus;
	private int filterDistance;
	private boolean filterPowerLevel1;
	private boolean filterPowerLevel2;
	private boolean filterPowerLevel3;
	private boolean filterHandicap;
	/**
	 * 1 means in network, 2 out of network; any other value adds no filter.
	 */
	private int filterNetwork;
	private int filterPrice;

	/**
	 * Defaults: all three power levels give "&levels=1,2,3", distance 0 falls back to the station
	 * radius, status 2 and network and price 3 add no parameter, and handicap stays false.
	 */
	public SearchFiltersEntity(){
		filterStatus = 2;
		filterDistance = 0;
		filterPowerLevel1 = true;
		filterPowerLevel2 = true;
		filterPowerLevel3 = true;
		filterNetwork = 3;
		filterPrice = 3;
	}

	public int getFilterStatus() {
		return filterStatus;
	}
	public void setFilterStatus(int filterStatus) {
		this.filterStatus = filterStatus;
	}
	public int getFilterDistance() {
		return filterDistance;
	}
	public void setFilterDistance(int filterDistance) {
		this.filterDistance = filterDistance;
	}
	public boolean isFilterPowerLevel1() {
		return filterPowerLevel1;
	}
	public void setFilterPowerLevel1(boolean filterPowerLevel1) {
		this.filterPowerLevel1 = filterPowerLevel1;
	}
	public boolean isFilterPowerLevel2() {
		return filterPowerLevel2;
	}
	public void setFilterPowerLevel2(boolean filterPowerLevel2) {
		this.filterPowerLevel2 = filterPowerLevel2;
	}
	public boolean isFilterPowerLevel3() {
		return filterPowerLevel3;
	}
	public void setFilterPowerLevel3(boolean filterPowerLevel3) {
		this.filterPowerLevel3 = filterPowerLevel3;
	}
	public boolean isFilterHandicap() {
		return filterHandicap;
	}
	public void setFilterHandicap(boolean filterHandicap) {
		this.filterHandicap = filterHandicap;
	}
	public int getFilterNetwork() {
		return filterNetwork;
	}
	public void setFilterNetwork(int filterNetwork) {
		this.filterNetwork = filterNetwork;
	}
	public int getFilterPrice() {
		return filterPrice;
	}
	public void setFilterPrice(int filterPrice) {
		this.filterPrice = filterPrice;
	}

}

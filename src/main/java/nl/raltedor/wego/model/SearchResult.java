/*
 * One hit from a resource search: the matched Resource with its descriptive strings, supplier
 * identity, distance, four match flags and an optional list of Option entries. Values arrive only
 * through setters; the location is not stored but read from the resource on each call, and the
 * option list is created on the first addOption.
 */
package nl.raltedor.wego.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

	private Resource resource;
	private String resourceInfo;
	private String resourceCode;
	private String resourceType;
	private String supplierCode;
	private String locationText;
	private String resourceAddress;
	private int supplierId;
	/**
	 * A float with no unit fixed here; it is only stored and printed.
	 */
	private float distance;

	/**
	 * Four independent flags; nothing here derives matchFull from the other three, so each one has
	 * to be set on its own.
	 */
	private boolean matchFull;
	private boolean matchConfig;
	private boolean matchSchedule;
	private boolean matchCalendar;

	private List<Option> options;

	public final Resource getResource() {
		return resource;
	}

	public final void setResource(Resource resource) {
		this.resource = resource;
	}

	public final String getResourceInfo() {
		return resourceInfo;
	}

	public final void setResourceInfo(String resourceInfo) {
		this.resourceInfo = resourceInfo;
	}

	public final String getResourceCode() {
		return resourceCode;
	}

	public final void setResourceCode(String resourceCode) {
		this.resourceCode = resourceCode;
	}

	public final String getResourceType() {
		return resourceType;
	}

	public final void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public final String getSupplierCode() {
		return supplierCode;
	}

	public final void setSupplierCode(String supplierCode) {
		this.supplierCode = supplierCode;
	}

	public final String getLocationText() {
		return locationText;
	}

	public final void setLocationText(String locationText) {
		this.locationText = locationText;
	}

	public final String getResourceAddress() {
		return resourceAddress;
	}

	public final void setResourceAddress(String resourceAddress) {
		this.resourceAddress = resourceAddress;
	}

	public final int getSupplierId() {
		return supplierId;
	}

	public final void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	/**
	 * Delegates to the resource, so setResource must be called first; with no resource set this
	 * throws NullPointerException.
	 */
	public final Location getLocation() {
		return resource.getLocation();
	}

	public final float getDistance() {
		return distance;
	}

	public final void setDistance(float distance) {
		this.distance = distance;
	}

	public final boolean isMatchFull() {
		return matchFull;
	}

	public final void setMatchFull(boolean matchFull) {
		this.matchFull = matchFull;
	}

	public final boolean isMatchConfig() {
		return matchConfig;
	}

	public final void setMatchConfig(boolean matchConfig) {
		this.matchConfig = matchConfig;
	}

	public final boolean isMatchSchedule() {
		return matchSchedule;
	}

	public final void setMatchSchedule(boolean matchSchedule) {
		this.matchSchedule = matchSchedule;
	}

	public final boolean isMatchCalendar() {
		return matchCalendar;
	}

	public final void setMatchCalendar(boolean matchCalendar) {
		this.matchCalendar = matchCalendar;
	}

	public final void addOption(Option option) {
		// The list is created here on first use, so before any addOption call the options are null
		// rather than empty.
		if (options == null) {
			options = new ArrayList<Option>();
		}
		options.add(option);
	}

	/**
	 * Returns the option list despite its name, and returns null when no option was ever added;
	 * the internal list itself is handed out.
	 */
	public final List<Option> getContracts() {
		return options;
	}

	@Override
	public String toString() {
		// The nested resource prints through its own toString, and options prints as null when
		// none were added.
		return "SearchResult [resource=" + resource + ", resourceInfo=" + resourceInfo + ", resourceCode="
				+ resourceCode + ", resourceType=" + resourceType + ", supplierCode=" + supplierCode + ", locationText="
				+ locationText + ", resourceAddress=" + resourceAddress + ", supplierId=" + supplierId + ", distance="
				+ distance + ", matchFull=" + matchFull + ", matchConfig=" + matchConfig + ", matchSchedule="
				+ matchSchedule + ", matchCalendar=" + matchCalendar + ", options=" + options + "]";
	}


}

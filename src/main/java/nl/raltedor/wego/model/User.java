/*
 * Built with a login name and a password, then filled role by role through the setters. The checks
 * depend on whether a role is present, not on its value: isDriver and isOwner test for non-null,
 * and hasMultipleRoles needs both.
 */
package nl.raltedor.wego.model;

import android.location.Location;

/**
 * The logged-in user with the BMU roles the server gave; a role is null when the user lacks it.
 */
public class User {

	private String loginName;
	private String password;
	private String personRole;
	private String consumerRole;
	private String customerRole;
	private String supplierRole;
	private String driverRole;
	private String ownerRole;
	private String emailAddress;
	private Location location;
	/**
	 * Stays false until setActive is called.
	 */
	private boolean active;

	public User(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

	public final void setPersonRole(String personRole) {
		this.personRole = personRole;
	}

	public final String getConsumerRole() {
		return consumerRole;
	}

	public final void setConsumerRole(String consumerRole) {
		this.consumerRole = consumerRole;
	}

	public final void setCustomerRole(String customerRole) {
		this.customerRole = customerRole;
	}

	public final String getSupplierRole() {
		return supplierRole;
	}

	public final void setSupplierRole(String supplierRole) {
		this.supplierRole = supplierRole;
	}

	public final String getDriverRole() {
		return driverRole;
	}

	public final void setDriverRole(String driverRole) {
		this.driverRole = driverRole;
	}

	public final String getOwnerRole() {
		return ownerRole;
	}

	public final void setOwnerRole(String ownerRole) {
		this.ownerRole = ownerRole;
	}

	public final boolean isDriver() {
		return driverRole != null;
	}

	public final boolean isOwner() {
		return ownerRole != null;
	}

	/**
	 * True for a user who is both driver and owner; the login then lets him pick one.
	 */
	public final boolean hasMultipleRoles() {
		// A user with only one of the two roles, or with neither, gives false.
		return isDriver() && isOwner();
	}

	public final String getEmailAddress() {
		return emailAddress;
	}

	public final void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public final Location getLocation() {
		return location;
	}

	public final void setLocation(Location location) {
		this.location = location;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

}

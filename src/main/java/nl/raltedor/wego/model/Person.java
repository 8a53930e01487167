/*
 * Mutable record of a person's name parts, phone numbers, email, driver license, birth date and
 * numeric id, plus a growing list of contracts. Setters store what they are given without checks,
 * so any field can be null until it is set, except the contracts list, which starts empty.
 */
package nl.raltedor.wego.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Person {

	private String emailAddress;
	private String forname;
	private String surname;
	private String preposition;
	private String telephone1;
	private String telephone2;
	private Calendar dateOfBirth;
	private int id;
	private String driverLicense;

	/**
	 * Created with the object, so getContracts never returns null and add can append without a
	 * null check; duplicate and null entries are accepted as they come.
	 */
	private List<Contract> contracts = new ArrayList<Contract>();

	public final String getEmailAddress() {
		return emailAddress;
	}

	public final void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public final String getForname() {
		return forname;
	}

	public final void setForname(String forname) {
		this.forname = forname;
	}

	public final String getSurname() {
		return surname;
	}

	public final void setSurname(String surname) {
		this.surname = surname;
	}

	public final String getPreposition() {
		return preposition;
	}

	public final void setPreposition(String preposition) {
		this.preposition = preposition;
	}

	public final String getTelephone1() {
		return telephone1;
	}

	public final void setTelephone1(String telephone1) {
		this.telephone1 = telephone1;
	}

	public final String getTelephone2() {
		return telephone2;
	}

	public final void setTelephone2(String telephone2) {
		this.telephone2 = telephone2;
	}

	public Calendar getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Calendar dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Hands out the internal list itself, so a caller that modifies it changes this person's
	 * contracts directly.
	 */
	public final List<Contract> getContracts() {
		return contracts;
	}

	public final void add(Contract contract) {
		contracts.add(contract);
	}

	public final String getDriverLicense() {
		return driverLicense;
	}

	public final void setDriverLicense(String driverLicense) {
		this.driverLicense = driverLicense;
	}

	@Override
	public String toString() {
		// dateOfBirth prints through Calendar's own toString, and contracts through the list's,
		// which in turn calls each contract's toString.
		return "Person [forname=" + forname + ", surname=" + surname + ", preposition=" + preposition + ", telephone1="
				+ telephone1 + ", telephone2=" + telephone2 + ", emailAddress=" + emailAddress + ", driverLicense="
				+ driverLicense + ", dateOfBirth=" + dateOfBirth + ", id=" + id + ", contracts=" + contracts + "]";
	}

}

/*
 * Extends Resource with car data built from a resource id: descriptive texts, pictures, seat and
 * hour limits, rates per kilometre, day, week and weekend, fuel costs, road assistance and an
 * availability flag. Every member is a plain getter or setter with no validation or derived value.
 * toString prefixes the Resource text from super.toString() and then lists most of the car fields.
 */
package nl.raltedor.wego.model;

import java.util.List;

public class CarResource extends Resource {
	/**
	 * Descriptive car data, including fuel, options and knownDamage, is kept as free text with no
	 * enum or format check.
	 */
	private String brand;
	private String color;
	private String fuel;
	private String licensePlateNumber;
	private String model;
	private String fuelCardCode;
	private String manual;
	private String boardComputer;
	private String options;
	private String advertisement;
	private String primaryPicture;
	/**
	 * The setter stores the caller's list reference and the getter returns that same reference, so
	 * changes made through either side are shared.
	 */
	private List<String> pictures;
	private String knownDamage;
	private int numberOfSeats;
	private int maxHours;
	/**
	 * Kept as float with no unit or currency attached in this class.
	 */
	private float kilometerRate;
	private float fuelCosts;
	private String roadAssistance;
	private float ratePerDay;
	private float ratePerWeek;
	private float ratePerWeekend;
	/**
	 * Because the field is named isAvailable, its accessors are isAvailable() and
	 * setAvailable(boolean).
	 */
	private boolean isAvailable;

	/**
	 * Passes the id to Resource; every car field stays null, zero or false until set.
	 */
	public CarResource(int resourceId) {
		super(resourceId);
	}

	public final String getBrand() {
		return brand;
	}

	public final void setBrand(String brand) {
		this.brand = brand;
	}

	public final String getColor() {
		return color;
	}

	public final void setColor(String color) {
		this.color = color;
	}

	public final String getFuel() {
		return fuel;
	}

	public final void setFuel(String fuel) {
		this.fuel = fuel;
	}

	public final String getLicensePlateNumber() {
		return licensePlateNumber;
	}

	public final void setLicensePlateNumber(String licensePlateNumber) {
		this.licensePlateNumber = licensePlateNumber;
	}

	public final String getModel() {
		return model;
	}

	public final void setModel(String model) {
		this.model = model;
	}

	public final String getFuelCardCode() {
		return fuelCardCode;
	}

	public final void setFuelCardCode(String fuelCardCode) {
		this.fuelCardCode = fuelCardCode;
	}

	public final String getManual() {
		return manual;
	}

	public final void setManual(String manual) {
		this.manual = manual;
	}

	public final String getBoardComputer() {
		return boardComputer;
	}

	public final void setBoardComputer(String boardComputer) {
		this.boardComputer = boardComputer;
	}

	public final String getOptions() {
		return options;
	}

	public final void setOptions(String options) {
		this.options = options;
	}

	public final String getAdvertisement() {
		return advertisement;
	}

	public final void setAdvertisement(String advertisement) {
		this.advertisement = advertisement;
	}

	public final String getPrimaryPicture() {
		return primaryPicture;
	}

	public final void setPrimaryPicture(String primaryPicture) {
		this.primaryPicture = primaryPicture;
	}

	public final List<String> getPictures() {
		return pictures;
	}

	public final void setPictures(List<String> pictures) {
		this.pictures = pictures;
	}

	public final String getKnownDamage() {
		return knownDamage;
	}

	public final void setKnownDamage(String knownDamage) {
		this.knownDamage = knownDamage;
	}

	public final int getNumberOfSeats() {
		return numberOfSeats;
	}

	public final void setNumberOfSeats(int numberOfSeats) {
		this.numberOfSeats = numberOfSeats;
	}

	public final int getMaxHours() {
		return maxHours;
	}

	public final void setMaxHours(int maxHours) {
		this.maxHours = maxHours;
	}

	public final float getKilometerRate() {
		return kilometerRate;
	}

	public final void setKilometerRate(float kilometerRate) {
		this.kilometerRate = kilometerRate;
	}

	public final float getFuelCosts() {
		return fuelCosts;
	}

	public final void setFuelCosts(float fuelCosts) {
		this.fuelCosts = fuelCosts;
	}

	/**
	 * Unlike the other accessors these two are not final, so a subclass can override them.
	 */
	public String getRoadAssistance() {
		return roadAssistance;
	}

	public void setRoadAssistance(String roadAssistance) {
		this.roadAssistance = roadAssistance;
	}

	@Override
	public String toString() {
		// Leaves out roadAssistance, the three period rates and isAvailable.
		return "Resource=" + super.toString()
				+ " CarResource [brand=" + brand + ", color=" + color + ", fuel="
				+ fuel + ", licensePlateNumber=" + licensePlateNumber
				+ ", model=" + model + ", fuelCardCode=" + fuelCardCode
				+ ", manual=" + manual + ", boardComputer=" + boardComputer
				+ ", options=" + options + ", advertisement=" + advertisement
				+ ", primaryPicture=" + primaryPicture + ", pictures=" + pictures
				+ ", knownDamage=" + knownDamage + ", numberOfSeats="
				+ numberOfSeats + ", maxHours=" + maxHours + ", kilometerRate="
				+ kilometerRate + ", fuelCosts=" + fuelCosts + "]";
	}

	/**
	 * The day, week and weekend rates are independent fields; nothing here derives one from
	 * another or from kilometerRate.
	 */
	public final float getRatePerDay() {
		return ratePerDay;
	}

	public final void setRatePerDay(float ratePerDay) {
		this.ratePerDay = ratePerDay;
	}

	public final float getRatePerWeek() {
		return ratePerWeek;
	}

	public final void setRatePerWeek(float ratePerWeek) {
		this.ratePerWeek = ratePerWeek;
	}

	public final float getRatePerWeekend() {
		return ratePerWeekend;
	}

	public final void setRatePerWeekend(float ratePerWeekend) {
		this.ratePerWeekend = ratePerWeekend;
	}

	public final boolean isAvailable() {
		return isAvailable;
	}

	public final void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

}

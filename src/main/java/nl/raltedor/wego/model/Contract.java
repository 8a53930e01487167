/*
 * Holds one contract's ids, driver limit, status, deposit, bank account, name, description and
 * bookings fee as a mutable bean. It has only the default constructor, so every field starts null
 * or zero until its setter runs.
 */
package nl.raltedor.wego.model;

public class Contract {
	private int id;
	private int typeId;
	private int maxDrivers;
	private ContractStatus contractStatus;
	/**
	 * Deposit is kept as a String, unlike bookingsFee which is a float, so no arithmetic is done
	 * on it here.
	 */
	private String deposit;
	private String bankAccount;
	private String description;
	private String name;
	private float bookingsFee;
	
	/**
	 * maxDrivers is stored as given and not compared with any list of drivers in this class.
	 */
	public final int getMaxDrivers() {
		return maxDrivers;
	}

	public final void setMaxDrivers(int maxDrivers) {
		this.maxDrivers = maxDrivers;
	}

	public final ContractStatus getContractStatus() {
		return contractStatus;
	}

	public final void setContractStatus(ContractStatus contractStatus) {
		this.contractStatus = contractStatus;
	}

	public final String getDeposit() {
		return deposit;
	}

	public final void setDeposit(String deposit) {
		this.deposit = deposit;
	}

	public final String getBankAccount() {
		return bankAccount;
	}

	public final void setBankAccount(String bankAccount) {
		this.bankAccount = bankAccount;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final float getBookingsFee() {
		return bookingsFee;
	}

	public final void setBookingsFee(float bookingsFee) {
		this.bookingsFee = bookingsFee;
	}

	public final int getId() {
		return id;
	}

	public final void setId(int id) {
		this.id = id;
	}

	public final int getTypeId() {
		return typeId;
	}

	public final void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	@Override
	public String toString() {
		// Lists all nine fields of the class.
		return "Contract [id=" + id + ", typeId=" + typeId + ", maxDrivers="
				+ maxDrivers + ", contractStatus=" + contractStatus
				+ ", deposit=" + deposit + ", bankAccount=" + bankAccount
				+ ", description=" + description + ", name=" + name
				+ ", bookingsFee=" + bookingsFee + "]";
	}
	
}

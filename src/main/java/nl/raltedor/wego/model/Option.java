/*
 * Pairs numeric ids for customer, contract, contract type, service, offer, offer type, provider,
 * supplier and consumer with short codes, as one mutable value that BookingRequest carries. No
 * field is linked to another: setting an id never updates a code, ids default to zero and codes to
 * null.
 */
package nl.raltedor.wego.model;

/**
 * A selected combination of ids and codes of the customer, contract, service,
 * offer and involved parties.
 */
public class Option {

	// owner
	private int customerId;
	
	// contract and offer
	private int contractId;
	/**
	 * Together with contractId above, offerId below has no code field; every other id has a code
	 * field of matching name.
	 */
	private int contractTypeId;
	private int serviceId;
	private int offerId;
	private int offerTypeId;
	
	// involved parties
	private int providerId;
	private int supplierId;
	/**
	 * consumerId and consumerCode are set like the rest but left out of toString.
	 */
	private int consumerId;
	
	// shortform
	private String customerCode;
	/**
	 * Codes are free strings with no check that they agree with the ids above.
	 */
	private String contractTypeCode;
	private String serviceCode;
	private String offerTypeCode;
	private String providerCode;
	private String supplierCode;
	private String consumerCode;
	
	/**
	 * No equals or hashCode is defined, so two Options holding the same values still compare by
	 * identity.
	 */
	public final int getCustomerId() {
		return customerId;
	}
	public final void setCustomerId(int customerId) {
		this.customerId = customerId;
	}
	public final int getContractId() {
		return contractId;
	}
	public final void setContractId(int contractId) {
		this.contractId = contractId;
	}
	public final int getContractTypeId() {
		return contractTypeId;
	}
	public final void setContractTypeId(int contractTypeId) {
		this.contractTypeId = contractTypeId;
	}
	public final int getServiceId() {
		return serviceId;
	}
	public final void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}
	public final int getOfferId() {
		return offerId;
	}
	public final void setOfferId(int offerId) {
		this.offerId = offerId;
	}
	public final int getOfferTypeId() {
		return offerTypeId;
	}
	public final void setOfferTypeId(int offerTypeId) {
		this.offerTypeId = offerTypeId;
	}
	public final String getCustomerCode() {
		return customerCode;
	}
	public final void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}
	public final String getContractTypeCode() {
		return contractTypeCode;
	}
	public final void setContractTypeCode(String contractTypeCode) {
		this.contractTypeCode = contractTypeCode;
	}
	public final String getServiceCode() {
		return serviceCode;
	}
	public final void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	public final String getOfferTypeCode() {
		return offerTypeCode;
	}
	public final void setOfferTypeCode(String offerTypeCode) {
		this.offerTypeCode = offerTypeCode;
	}
	public final int getProviderId() {
		return providerId;
	}
	public final void setProviderId(int providerId) {
		this.providerId = providerId;
	}
	public final int getSupplierId() {
		return supplierId;
	}
	public final void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}
	public final String getProviderCode() {
		return providerCode;
	}
	public final void setProviderCode(String providerCode) {
		this.providerCode = providerCode;
	}
	public final String getSupplierCode() {
		return supplierCode;
	}
	public final void setSupplierCode(String supplierCode) {
		this.supplierCode = supplierCode;
	}
	public final int getConsumerId() {
		return consumerId;
	}
	public final void setConsumerId(int consumerId) {
		this.consumerId = consumerId;
	}

	public final String getConsumerCode() {
		return consumerCode;
	}
	public final void setConsumerCode(String consumerCode) {
		this.consumerCode = consumerCode;
	}
	
	@Override
	public String toString() {
		// Omits consumerId and consumerCode, so two options that differ only in consumer print the
		// same text.
		return "Option [customerId=" + customerId + ", contractId="
				+ contractId + ", contractTypeId=" + contractTypeId
				+ ", serviceId=" + serviceId + ", offerId=" + offerId
				+ ", offerTypeId=" + offerTypeId + ", providerId="
				+ providerId + ", supplierId=" + supplierId
				+ ", customerCode=" + customerCode + ", contractTypeCode="
				+ contractTypeCode + ", serviceCode=" + serviceCode
				+ ", offerTypeCode=" + offerTypeCode + ", providerCode="
				+ providerCode + ", supplierCode=" + supplierCode + "]";
	}
	
	
}

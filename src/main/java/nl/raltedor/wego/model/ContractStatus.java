package nl.raltedor.wego.model;

/**
 * Four states a Contract's contractStatus field can hold.
 */
public enum ContractStatus {
	active, bookOnly, blocked, ended
}

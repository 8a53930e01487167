package nl.raltedor.wego.model;

/**
 * Three damage states of a Booking, which defaults to DamageUnknown.
 */
public enum DamageCarType {
	NoDamage, NewDamage, DamageUnknown
}

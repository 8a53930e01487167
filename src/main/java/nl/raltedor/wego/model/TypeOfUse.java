/*
 * Two usage categories, private or business, with no data attached.
 */
package nl.raltedor.wego.model;

public enum TypeOfUse {
	Private, Business;
}

/*
 * Exposes the app's custom C2D_MESSAGE permission name as a string constant for code to reference.
 */
package nl.raltedor.wego.suzuki;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "nl.raltedor.wego.suzuki.permission.C2D_MESSAGE";
  }
}

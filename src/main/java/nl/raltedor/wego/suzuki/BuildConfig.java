package nl.raltedor.wego.suzuki;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}

/*
 * Plain mutable holder for one provider's display and configuration settings: image and logo
 * locations, background and splash-screen values, a bold font name, several identifier strings, a
 * name, a version number and a single flag. Nothing is validated or given a default beyond Java's
 * own, so every String starts null, version starts at 0 and the flag starts false until a setter
 * is called.
 */
package nl.raltedor.wego.model;

public class ProviderPreferences {

	private String providerId;
	/**
	 * Stored as an opaque String; nothing here checks that it is a well-formed URL.
	 */
	private String imageUrl;
	private String background;
	private String backgroundLogin;
	private String splashScreen;
	private String fontnameBold;
	private String gaProjectId;
	private String namespaceBmu;
	private String applicationCodeBmu;
	private String logoLarge;
	private String logoSmall;
	private String logoNavigationBar;
	private String name;
	/**
	 * An int with no range check; negative values are stored unchanged.
	 */
	private int version;
	/**
	 * The field keeps the is prefix, while its accessors are named isTypeOfUseRelevant and
	 * setTypeOfUseRelevant, so bean-style tools see a property called typeOfUseRelevant.
	 */
	private boolean isTypeOfUseRelevant;

	public final String getProviderId() {
		return providerId;
	}

	public final void setProviderId(String providerId) {
		this.providerId = providerId;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public final String getBackground() {
		return background;
	}

	public final void setBackground(String background) {
		this.background = background;
	}

	public final String getBackgroundLogin() {
		return backgroundLogin;
	}

	public final void setBackgroundLogin(String backgroundLogin) {
		this.backgroundLogin = backgroundLogin;
	}

	public final String getSplashScreen() {
		return splashScreen;
	}

	public final void setSplashScreen(String splashScreen) {
		this.splashScreen = splashScreen;
	}

	public final String getFontnameBold() {
		return fontnameBold;
	}

	public final void setFontnameBold(String fontnameBold) {
		this.fontnameBold = fontnameBold;
	}

	public final String getGaProjectId() {
		return gaProjectId;
	}

	public final void setGaProjectId(String gaProjectId) {
		this.gaProjectId = gaProjectId;
	}

	public final String getNamespaceBmu() {
		return namespaceBmu;
	}

	public final void setNamespaceBmu(String namespaceBmu) {
		this.namespaceBmu = namespaceBmu;
	}

	public final String getApplicationCodeBmu() {
		return applicationCodeBmu;
	}

	public final void setApplicationCodeBmu(String applicationCodeBmu) {
		this.applicationCodeBmu = applicationCodeBmu;
	}

	public final String getLogoLarge() {
		return logoLarge;
	}

	public final void setLogoLarge(String logoLarge) {
		this.logoLarge = logoLarge;
	}

	public final String getLogoSmall() {
		return logoSmall;
	}

	public final void setLogoSmall(String logoSmall) {
		this.logoSmall = logoSmall;
	}

	public final String getLogoNavigationBar() {
		return logoNavigationBar;
	}

	public final void setLogoNavigationBar(String logoNavigationBar) {
		this.logoNavigationBar = logoNavigationBar;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getVersion() {
		return version;
	}

	public final void setVersion(int version) {
		this.version = version;
	}

	public final boolean isTypeOfUseRelevant() {
		return isTypeOfUseRelevant;
	}

	/**
	 * Overwrites the flag unconditionally, so an explicit false cannot be told apart from the
	 * default.
	 */
	public final void setTypeOfUseRelevant(boolean isTypeOfUseRelevant) {
		this.isTypeOfUseRelevant = isTypeOfUseRelevant;
	}



}

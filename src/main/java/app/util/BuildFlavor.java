/*
 * Three build flavors, each paired with the lowercase name that getFlavor returns.
 */
package app.util;

public enum BuildFlavor {

	DEVELOP("develop"),
	STAGING("staging"),
	PRODUCTION("production");

	public String flavor;
	
	private BuildFlavor(String flavor) {
		this.flavor = flavor;
	}
	
	public String getFlavor() {
		return this.flavor;
	}
}

/*
 * Names the two ways a browser driver can be obtained; parse maps configuration text to one of
 * them, ignoring case and surrounding whitespace.
 */
package torrotro.libraries.selenium;

public enum WebDriverManagerType {
	NativeDriverManager,
	WebDriverManager;

	public static boolean isWebDriverType(String driver, WebDriverManagerType driverEnum) {
		// Ignores case but, unlike parse, does not trim, so " WebDriverManager" does not match
		// here.
		return driverEnum.toString().equalsIgnoreCase(driver);
	}

	public static WebDriverManagerType parse(String managerName) {
		String cleanManagerName = managerName.trim().toLowerCase();

		switch (cleanManagerName) {
			case "nativedrivermanager": {
				return NativeDriverManager;
			}
			case "webdrivermanager": {
				return WebDriverManager;
			}
		}
		throw new IllegalArgumentException("Unknown selenium driver manager type: '" + managerName + "'");
	}
}

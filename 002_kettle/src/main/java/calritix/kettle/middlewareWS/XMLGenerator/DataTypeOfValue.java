package calritix.kettle.middlewareWS.XMLGenerator;

import java.util.Locale;

public enum DataTypeOfValue {

	STRING, NUMERIC, DATE , INTEGER;

	public static DataTypeOfValue GetTypeDependingOnChar(String typeChar) {

		int integerToSwitch = giveMeTheNumber(typeChar);

		switch (integerToSwitch) {
		case 1:
			return NUMERIC;
		case 2:
			return STRING;
		case 3:
			return DATE;
		case 4:
			return INTEGER;
		default:
			return STRING;
		}
	}

	// Helper method to switch easily between enumerator values
	private static int giveMeTheNumber(String typeChar) {
		// The char should represent the following codes
		// N -> NUMERIC; S -> STRING; D->DATE ; I -> INTEGER
		int returnIntToSwitch = 0;
		// A null code throws NullPointerException here.
		String upperCaseTypeChar = typeChar.toUpperCase();

		if (upperCaseTypeChar.equals("N")) {
			returnIntToSwitch = 1;
		}
		if (upperCaseTypeChar.equals("S")) {
			returnIntToSwitch = 2;
		}
		if (upperCaseTypeChar.equals("D")) {
			returnIntToSwitch = 3;
		}
		if (upperCaseTypeChar.equals("I")) {
			returnIntToSwitch = 4;
		}
		return returnIntToSwitch;
	}

	/**
	 * This is the JVM default locale, so date output depends on the machine running it.
	 */
	public static Locale giveMeTheLocale() {
		return Locale.getDefault();
	}
	
	

}

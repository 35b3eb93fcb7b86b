/*
 * Builds an XML authentication block once, in the constructor: a username element, a password
 * element and a session ID that is always 0, all inside xmlJBankExecutionParameters. The
 * constructor stores the credentials and then assembles the string, and returnFormedXML only hands
 * that stored string back. Elements are joined by newline characters.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

public class XMLAuthenticationGenerator implements XMLGenerator {

	public static final String OPEN_EXECUTE_PARAM_TAG = "<xmlJBankExecutionParameters>";
	public static final String CLOSING_EXECUTE_PARAM_TAG = "</xmlJBankExecutionParameters>";

	/**
	 * The opening text also carries an empty type element, so every block contains <type/> before
	 * the username.
	 */
	public static final String AUTHENTICATION_OPEN_TAG = "<authentication><type/>";
	public static final String AUTHENTICATION_CLOSING_TAG = "</authentication>";

	public static final String OPEN_USERNAME_TAG = "<userName>";
	public static final String CLOSING_USERNAME_TAG = "</userName>";

	public static final String OPEN_PASS_TAG = "<password>";
	public static final String CLOSING_PASS_TAG = "</password>";

	public static final String SESSION_TAG = "<sessionID>0</sessionID>";

	public static final String RETURN = "\n";

	private String user;
	private String pass;

	private String completeXMLAuthentication;

	public XMLAuthenticationGenerator(String givenUser, String givenPass) {

		this.user = givenUser;
		this.pass = givenPass;

		// This must come after the two assignments, because generateReturnXML reads user and pass.
		this.generateReturnXML();

	}

	private void generateReturnXML() {

		String openTAG = OPEN_EXECUTE_PARAM_TAG + RETURN;
		// The closing tag gets no trailing newline, so the block ends exactly at
		// </xmlJBankExecutionParameters>.
		String closingTAG = CLOSING_EXECUTE_PARAM_TAG;

		String authenticationOpenTAG = AUTHENTICATION_OPEN_TAG + RETURN;
		String authenticationClosingTAG = AUTHENTICATION_CLOSING_TAG + RETURN;

		// Credentials are escaped so markup characters cannot break the XML. For example, "a&b"
		// becomes "a&amp;b".
		String completeUsernameTAG = OPEN_USERNAME_TAG + escapeXml(user)
				+ CLOSING_USERNAME_TAG + RETURN;

		String passTAG = OPEN_PASS_TAG + escapeXml(pass) + CLOSING_PASS_TAG + RETURN;

		String sessioIDTAG = SESSION_TAG + RETURN;

		this.completeXMLAuthentication = openTAG + authenticationOpenTAG
				+ completeUsernameTAG + passTAG + sessioIDTAG
				+ authenticationClosingTAG + closingTAG;

	}

	/**
	 * A null text stays null, and Java string concatenation then writes it as the four letters
	 * null, so a null user gives <userName>null</userName>.
	 */
	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
		// Each of the five markup characters becomes its entity and every other character is
		// copied, so <x> becomes &lt;x&gt;.
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': escaped.append("&amp;"); break;
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&apos;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	@Override
	public String returnFormedXML() {
		return this.completeXMLAuthentication;
	}

}

/*
 * Turns one field name and value into a fieldName element followed by a fieldValue element. The
 * constructor first picks the value's type from the second character of the field name, then
 * builds the string. Strings are escaped, numbers are written as Double, dates are written with a
 * day/month/year pattern, and integers are written as the value's own text. A null value gives an
 * empty <fieldValue></fieldValue>.
 */
package calritix.kettle.middlewareWS.XMLGenerator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XMLInputFieldGenerator implements XMLGenerator {

	public static final String OPEN_FIELD_TAG = "<fieldName>";
	public static final String CLOSING_FIELD_TAG = "</fieldName>";

	public static final String OPEN_VALUE_TAG = "<fieldValue>";
	public static final String CLOSING_VALUE_TAG = "</fieldValue>";

	public static final String RETURN = "\n";

	private String returnXML;

	private String fieldName;
	private Object value;
	
	/**
	 * Set only by setDataTypeOfValue; generateReturnXML switches on it.
	 */
	DataTypeOfValue dataType;
	
	public XMLInputFieldGenerator (String fieldNameParam , Object valueParam)
	{
		this.fieldName = fieldNameParam;
		this.value = valueParam;
		
		// This must come before generateReturnXML, because a switch on a null dataType throws
		// NullPointerException.
		setDataTypeOfValue(fieldNameParam);
		
		generateReturnXML();
		
	}
	
	@Override
	public String returnFormedXML() {
		return this.returnXML;
	}
	
	
	
	private void generateReturnXML()
	{		
		
		String openTAG = OPEN_FIELD_TAG ; 
		String closingTAG = CLOSING_FIELD_TAG ; 
		
		String openValue = OPEN_VALUE_TAG ; 
		String closingValue = CLOSING_VALUE_TAG ;

		String myDateString = "";
		String dateFormat = "dd/MM/yyyy";

		Locale myLocale = DataTypeOfValue.giveMeTheLocale();		
		
		
		// The name element always comes first, followed by a newline; the value element is then
		// appended to this text.
		this.returnXML = openTAG + escapeXml(this.fieldName) + closingTAG + RETURN;
		
		switch (dataType) {
		case STRING:
			this.returnXML = (value == null) ? xmlEmptyValueTag() : this.returnXML + openValue + escapeXml(value.toString()) + closingValue;
			break;
		case NUMERIC:
			// The cast requires a Double, and any other type throws ClassCastException; the number
			// is written in Double's form, so 3.0 gives 3.0.
			this.returnXML = (value == null) ? xmlEmptyValueTag() : this.returnXML + openValue + (Double) value + closingValue;
			break;
		case DATE:
			// The locale is compared by reference with ==, and only then does the pattern switch
			// to month/day/year.
			if (myLocale == Locale.US) {
				dateFormat = "MM/dd/yyyy";
			}
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat); 
			if (value != null) {
				// The value must be a Date. It is written with the chosen day/month/year pattern.
				myDateString = sdf.format( 
						(Date) value);

				this.returnXML = this.returnXML + openValue + myDateString + closingValue;				
			}
			else{
				// xmlEmptyValueTag appends to the returnXML that already holds the name element,
				// so it relies on the assignment above.
				this.returnXML = xmlEmptyValueTag();
			}
			
			
			break;
		case INTEGER:
			// The host's integers are Long values, written as their number: 42 gives 42.
			this.returnXML = (value == null) ? xmlEmptyValueTag() : this.returnXML + openValue + value + closingValue;
			break;
		default:
			// Default should be STRING!
			this.returnXML = (value == null) ? xmlEmptyValueTag() : this.returnXML + openValue + escapeXml((String) value) + closingValue;
			break;
		}
		
		
		
		
		
	
	}

	private static String escapeXml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(text.length());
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

	private String xmlEmptyValueTag()
	{

		String openValue = OPEN_VALUE_TAG ; 
		String closingValue = CLOSING_VALUE_TAG ;

		
		// Returns the current name element followed by an empty fieldValue pair, for example
		// <fieldName>x</fieldName> then a newline then <fieldValue></fieldValue>.
		return this.returnXML + openValue + closingValue;
	}
	
	
	private void setDataTypeOfValue(String fieldToCheck)
	{
		// Second char of the field name represents the following codes
		// N -> NUMERIC; S -> STRING; D->DATE ; I -> INTEGER
		String typeChar = fieldToCheck.substring(1, 2);
		
		this.dataType = DataTypeOfValue.GetTypeDependingOnChar(typeChar);
		
	}

}

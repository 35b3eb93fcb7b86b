// Stand-in for the ETL host's text file output field: name, type, format and null text.
package org.pentaho.di.trans.steps.textfileoutput;

/** Stand-in for the ETL host's text file output field: name, type, format and null text. */
public class TextFileField implements Cloneable {
  private String name;
  private String typeDesc;
  private String format;
  private String nullString;

  public TextFileField() {
  }

  public TextFileField(String name, String typeDesc, String format, String nullString) {
    this.name = name;
    this.typeDesc = typeDesc;
    this.format = format;
    this.nullString = nullString;
  }

  public String getName() {
    return name;
  }

  public String getTypeDesc() {
    return typeDesc;
  }

  public String getFormat() {
    return format;
  }

  public String getNullString() {
    return nullString;
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}

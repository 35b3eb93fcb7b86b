// Stand-in for the ETL host's base field description: host value types (String, Long, Double, BigDecimal,
// Date, Boolean, byte[], Timestamp, InetAddress) with the conversions between them.
package org.pentaho.di.core.row.value;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.core.exception.KettleValueException;
import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * Stand-in for the ETL host's base field description: host value types (String, Long, Double,
 * BigDecimal, Date, Boolean, byte[], Timestamp, InetAddress) with the conversions between them.
 */
public class ValueMetaBase implements ValueMetaInterface {
  /**
   * This mask is fixed in this stub, unlike the host, where the KETTLE_DEFAULT_DATE_FORMAT system
   * property can replace it; the timestamp mask below is likewise fixed instead of following
   * KETTLE_DEFAULT_TIMESTAMP_FORMAT.
   */
  public static final String DEFAULT_DATE_FORMAT_MASK = "yyyy/MM/dd HH:mm:ss.SSS";
  public static final String DEFAULT_TIMESTAMP_FORMAT_MASK = "yyyy/MM/dd HH:mm:ss.SSSSSSSSS";

  protected String name;
  protected int type;
  protected int length = -1;
  protected int precision = -1;
  protected String origin;
  protected String comments;
  protected int trimType = TRIM_TYPE_NONE;
  protected int storageType = STORAGE_TYPE_NORMAL;
  protected ValueMetaInterface storageMetadata;
  protected String conversionMask;

  public ValueMetaBase() {
    this(null, TYPE_NONE);
  }

  public ValueMetaBase(String name) {
    this(name, TYPE_NONE);
  }

  public ValueMetaBase(String name, int type) {
    this.name = name;
    this.type = type;
  }

  public ValueMetaBase(String name, int type, int length, int precision) {
    this(name, type);
    this.length = length;
    this.precision = precision;
  }

  public static String getTypeDesc(int type) {
    return ValueMetaInterface.getTypeDescription(type);
  }

  public static int getType(String desc) {
    for (int i = 1; i < typeCodes.length; i++) {
      if (typeCodes[i].equalsIgnoreCase(desc)) {
        return i;
      }
    }
    return TYPE_NONE;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getTypeDesc() {
    return getTypeDesc(type);
  }

  public int getLength() {
    return length;
  }

  public int getPrecision() {
    return precision;
  }

  public void setLength(int length, int precision) {
    this.length = length;
    this.precision = precision;
  }

  public String getOrigin() {
    return origin;
  }

  public void setOrigin(String origin) {
    this.origin = origin;
  }

  public void setComments(String comments) {
    this.comments = comments;
  }

  public int getTrimType() {
    return trimType;
  }

  public void setTrimType(int trimType) {
    this.trimType = trimType;
  }

  public int getStorageType() {
    return storageType;
  }

  public void setStorageType(int storageType) {
    this.storageType = storageType;
  }

  public void setStorageMetadata(ValueMetaInterface storageMetadata) {
    this.storageMetadata = storageMetadata;
  }

  public String getConversionMask() {
    return conversionMask;
  }

  public void setConversionMask(String conversionMask) {
    this.conversionMask = conversionMask;
  }

  public String getFormatMask() {
    if (conversionMask != null && !conversionMask.isEmpty()) {
      return conversionMask;
    }
    if (type == TYPE_DATE) {
      return DEFAULT_DATE_FORMAT_MASK;
    }
    if (type == TYPE_TIMESTAMP) {
      return DEFAULT_TIMESTAMP_FORMAT_MASK;
    }
    return null;
  }

  public SimpleDateFormat getDateFormat() {
    String mask = type == TYPE_DATE || type == TYPE_TIMESTAMP ? getFormatMask() : conversionMask;
    return new SimpleDateFormat(mask == null || mask.isEmpty() ? DEFAULT_DATE_FORMAT_MASK : mask);
  }

  public boolean isString() {
    return type == TYPE_STRING;
  }

  public boolean isNumber() {
    return type == TYPE_NUMBER;
  }

  public boolean isInteger() {
    return type == TYPE_INTEGER;
  }

  public boolean isBigNumber() {
    return type == TYPE_BIGNUMBER;
  }

  /** Value in its native type: binary-string storage (raw bytes of text) is read as text first. */
  protected Object nativeValue(Object object) throws KettleValueException {
    if (object instanceof byte[] && storageType == STORAGE_TYPE_BINARY_STRING) {
      String text = new String((byte[]) object, StandardCharsets.UTF_8);
      return type == TYPE_STRING ? text : fromString(text);
    }
    return object;
  }

  public boolean isNull(Object data) throws KettleValueException {
    // An empty String field always counts as null in this stub, unlike the host, which treats it
    // as non-null when KETTLE_EMPTY_STRING_DIFFERS_FROM_NULL is set to Y.
    return data == null || (type == TYPE_STRING && nativeValue(data).toString().isEmpty());
  }

  public String getString(Object object) throws KettleValueException {
    object = nativeValue(object);
    if (object == null) {
      return null;
    }
    String s;
    if (object instanceof Date) {
      s = getDateFormat().format((Date) object);
    } else if (object instanceof byte[]) {
      s = new String((byte[]) object, StandardCharsets.UTF_8);
    } else if (object instanceof Double && conversionMask != null && !conversionMask.isEmpty()) {
      s = new DecimalFormat(conversionMask).format(object);
    } else if (object instanceof Boolean) {
      // A Boolean always becomes "Y" or "N" here, whatever the length; the host gives "true" or
      // "false" once the length is 3 or more.
      s = ((Boolean) object) ? "Y" : "N";
    } else if (object instanceof InetAddress) {
      s = ((InetAddress) object).getHostAddress();
    } else if (object instanceof BigDecimal) {
      s = ((BigDecimal) object).toPlainString();
    } else {
      s = String.valueOf(object);
    }
    return trim(s, trimType);
  }

  private static String trim(String s, int trimType) {
    switch (trimType) {
      case TRIM_TYPE_LEFT:
        return s.replaceAll("^\\s+", "");
      case TRIM_TYPE_RIGHT:
        return s.replaceAll("\\s+$", "");
      case TRIM_TYPE_BOTH:
        return s.trim();
      default:
        return s;
    }
  }

  public Long getInteger(Object object) throws KettleValueException {
    object = nativeValue(object);
    if (object == null) {
      return null;
    }
    if (object instanceof Number) {
      return ((Number) object).longValue();
    }
    if (object instanceof Date) {
      return ((Date) object).getTime();
    }
    if (object instanceof Boolean) {
      return ((Boolean) object) ? 1L : 0L;
    }
    try {
      String s = object.toString().trim();
      return s.isEmpty() ? null : Long.valueOf(s);
    } catch (NumberFormatException e) {
      throw new KettleValueException(name + " : couldn't convert String to Integer : " + object, e);
    }
  }

  public Double getNumber(Object object) throws KettleValueException {
    object = nativeValue(object);
    if (object == null) {
      return null;
    }
    if (object instanceof Number) {
      return ((Number) object).doubleValue();
    }
    if (object instanceof Date) {
      return (double) ((Date) object).getTime();
    }
    if (object instanceof Boolean) {
      return ((Boolean) object) ? 1.0 : 0.0;
    }
    try {
      String s = object.toString().trim();
      return s.isEmpty() ? null : Double.valueOf(s);
    } catch (NumberFormatException e) {
      throw new KettleValueException(name + " : couldn't convert String to Number : " + object, e);
    }
  }

  public BigDecimal getBigNumber(Object object) throws KettleValueException {
    object = nativeValue(object);
    if (object == null) {
      return null;
    }
    if (object instanceof BigDecimal) {
      return (BigDecimal) object;
    }
    if (object instanceof Long || object instanceof Integer) {
      return BigDecimal.valueOf(((Number) object).longValue());
    }
    if (object instanceof Number) {
      return BigDecimal.valueOf(((Number) object).doubleValue());
    }
    if (object instanceof Boolean) {
      return ((Boolean) object) ? BigDecimal.ONE : BigDecimal.ZERO;
    }
    if (object instanceof Date) {
      return BigDecimal.valueOf(((Date) object).getTime());
    }
    try {
      String s = object.toString().trim();
      return s.isEmpty() ? null : new BigDecimal(s);
    } catch (NumberFormatException e) {
      throw new KettleValueException(name + " : couldn't convert String to BigNumber : " + object, e);
    }
  }

  public Date getDate(Object object) throws KettleValueException {
    object = nativeValue(object);
    if (object == null) {
      return null;
    }
    if (object instanceof Date) {
      return (Date) object;
    }
    if (object instanceof Number) {
      return new Date(((Number) object).longValue());
    }
    String s = object.toString().trim();
    if (s.isEmpty()) {
      return null;
    }
    try {
      return getDateFormat().parse(s);
    } catch (ParseException e) {
      throw new KettleValueException(name + " : couldn't convert String to Date : " + s, e);
    }
  }

  public Boolean getBoolean(Object object) throws KettleValueException {
    object = nativeValue(object);
    if (object == null) {
      return null;
    }
    if (object instanceof Boolean) {
      return (Boolean) object;
    }
    if (object instanceof Number) {
      return ((Number) object).doubleValue() != 0;
    }
    String s = object.toString().trim();
    return "Y".equalsIgnoreCase(s) || "TRUE".equalsIgnoreCase(s) || "YES".equalsIgnoreCase(s) || "1".equals(s);
  }

  public byte[] getBinary(Object object) throws KettleValueException {
    if (object == null) {
      return null;
    }
    if (object instanceof byte[]) {
      return (byte[]) object;
    }
    return getString(object).getBytes(StandardCharsets.UTF_8);
  }

  /** Converts a text into this field's own type (conversion mask for dates and numbers). */
  protected Object fromString(String s) throws KettleValueException {
    if (s == null) {
      return null;
    }
    switch (type) {
      case TYPE_STRING:
        return s;
      case TYPE_NUMBER:
        return getNumber(s);
      case TYPE_INTEGER:
        return getInteger(s);
      case TYPE_BIGNUMBER:
        return getBigNumber(s);
      case TYPE_DATE:
        return getDate(s);
      case TYPE_TIMESTAMP:
        Date d = getDate(s);
        return d == null ? null : new Timestamp(d.getTime());
      case TYPE_BOOLEAN:
        return s.trim().isEmpty() ? null : getBoolean(s);
      case TYPE_BINARY:
        return s.getBytes(StandardCharsets.UTF_8);
      case TYPE_INET:
        try {
          return s.trim().isEmpty() ? null : InetAddress.getByName(s.trim());
        } catch (Exception e) {
          throw new KettleValueException(name + " : couldn't convert String to Internet Address : " + s, e);
        }
      default:
        return s;
    }
  }

  /** Converts a value described by meta2 into this field's type. */
  public Object convertData(ValueMetaInterface meta2, Object data2) throws KettleValueException {
    if (data2 == null) {
      return null;
    }
    switch (type) {
      case TYPE_STRING:
        return meta2.getString(data2);
      case TYPE_NUMBER:
        return meta2.getNumber(data2);
      case TYPE_INTEGER:
        return meta2.getInteger(data2);
      case TYPE_BIGNUMBER:
        return meta2.getBigNumber(data2);
      case TYPE_DATE:
        return meta2.getDate(data2);
      case TYPE_TIMESTAMP:
        Date d = meta2.getDate(data2);
        return d == null || d instanceof Timestamp ? d : new Timestamp(d.getTime());
      case TYPE_BOOLEAN:
        return meta2.getBoolean(data2);
      case TYPE_BINARY:
        return meta2.getBinary(data2);
      default:
        return data2;
    }
  }

  public Object convertDataFromString(String pol, ValueMetaInterface convertMeta, String nullif, String ifNull,
    int trimType) throws KettleValueException {
    if (pol != null) {
      pol = trim(pol, trimType);
    }
    if (pol == null || pol.isEmpty() || (nullif != null && nullif.equals(pol))) {
      pol = ifNull;
    }
    if (pol == null || (pol.isEmpty() && type != TYPE_STRING)) {
      return null;
    }
    return fromString(pol);
  }

  public Object cloneValueData(Object object) throws KettleValueException {
    if (object instanceof byte[]) {
      return ((byte[]) object).clone();
    }
    if (object instanceof Timestamp) {
      Timestamp t = new Timestamp(((Timestamp) object).getTime());
      t.setNanos(((Timestamp) object).getNanos());
      return t;
    }
    if (object instanceof Date) {
      return new Date(((Date) object).getTime());
    }
    return object;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public int compare(Object data1, Object data2) throws KettleValueException {
    if (data1 == null || data2 == null) {
      return data1 == null ? (data2 == null ? 0 : -1) : 1;
    }
    Object a = nativeValue(data1);
    Object b = nativeValue(data2);
    if (a instanceof Comparable && a.getClass().isInstance(b)) {
      return ((Comparable) a).compareTo(b);
    }
    return getString(a).compareTo(getString(b));
  }

  public ValueMetaInterface clone() {
    try {
      ValueMetaBase c = (ValueMetaBase) super.clone();
      if (storageMetadata != null) {
        c.storageMetadata = storageMetadata.clone();
      }
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  public String toString() {
    return name + " " + getTypeDesc();
  }
}

/*
 * Describes one field: its name, optional path, integer type code, null handling, length,
 * precision, column ordinal, date format and optional value converter. Instances come only from
 * FieldBuilder because the constructor is private. equals and hashCode ignore columnOrdinal and
 * objectConverter, so two fields that differ only in those compare equal.
 */
package org.pentaho.di.engine.spark.api;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class Field implements Serializable

{
  private final String name;
  private final String path;
  private final int type;
  private final boolean nullable;
  private final Object ifNull;
  /**
   * Not final, but nothing shown changes these after construction.
   */
  private int length;
  private int precision;
  private int columnOrdinal;

  private IObjectConverter objectConverter;

  private final SimpleDateFormat dateFormat;

  /**
   * Builder defaults: a field is nullable unless stated, and its null replacement is the empty
   * string.
   */
  private static final boolean DEFAULT_NULLABLE = true;
  private static final Object DEFAULT_IFNULL = "";

  private Field( String name,
                 String path,
                 int type,
                 boolean nullable,
                 Object ifNull,
                 int length,
                 int precision,
                 SimpleDateFormat dateFormat,
                 int columnIndex,
                 IObjectConverter objectConverter ) {
    this.path = path;
    this.type = type;
    this.nullable = nullable;
    this.ifNull = ifNull;
    this.name = name;
    this.length = length;
    this.precision = precision;
    this.dateFormat = dateFormat;
    this.columnOrdinal = columnIndex;
    this.objectConverter = objectConverter;
  }

  public static FieldBuilder builder() {
    return new FieldBuilder();
  }

  public int getType() {
    return this.type;
  }

  public boolean isNullable() {
    return this.nullable;
  }

  public Object getIfNull() {
    return this.ifNull;
  }

  public String getName() {
    return this.name;
  }

  public SimpleDateFormat getDateFormat() {
    return this.dateFormat;
  }

  public int getLength() {
    return this.length;
  }

  public int getPrecision() {
    return this.precision;
  }

  public int getColumnOrdinal() {
    return columnOrdinal;
  }

  public IObjectConverter getObjectConverter() {
    return objectConverter;
  }

  /**
   * Compares the raw path, not getPath, so a null path and a path equal to the name make two
   * fields unequal even though getPath returns the same value.
   */
  @Override public boolean equals( Object o ) {
    if ( this == o ) {
      return true;
    }
    if ( o == null || getClass() != o.getClass() ) {
      return false;
    }

    Field field = (Field) o;

    if ( type != field.type ) {
      return false;
    }
    if ( nullable != field.nullable ) {
      return false;
    }
    if ( length != field.length ) {
      return false;
    }
    if ( precision != field.precision ) {
      return false;
    }
    if ( name != null ? !name.equals( field.name ) : field.name != null ) {
      return false;
    }
    if ( path != null ? !path.equals( field.path ) : field.path != null ) {
      return false;
    }
    if ( ifNull != null ? !ifNull.equals( field.ifNull ) : field.ifNull != null ) {
      return false;
    }
    return dateFormat != null ? dateFormat.equals( field.dateFormat ) : field.dateFormat == null;
  }

  /**
   * Uses the same fields as equals, keeping equal fields in the same hash bucket.
   */
  @Override public int hashCode() {
    int result = name != null ? name.hashCode() : 0;
    result = 31 * result + ( path != null ? path.hashCode() : 0 );
    result = 31 * result + type;
    result = 31 * result + ( nullable ? 1 : 0 );
    result = 31 * result + ( ifNull != null ? ifNull.hashCode() : 0 );
    result = 31 * result + length;
    result = 31 * result + precision;

    result = 31 * result + ( dateFormat != null ? dateFormat.hashCode() : 0 );
    return result;
  }

  /**
   * Falls back to the name when no path was set; for example, name "age" with a null path gives
   * "age".
   */
  public String getPath() {
    return path == null ? name : path;
  }

  public static final class FieldBuilder {
    private String name;
    private int type;
    private boolean nullable = DEFAULT_NULLABLE;
    private Object ifNull = DEFAULT_IFNULL;
    /**
     * Each builder starts with its own SimpleDateFormat using the default pattern and locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat();
    private int length;
    private int precision;
    private String path;
    private int columnOrdinal;
    private IObjectConverter objectConverter;

    private FieldBuilder() {
    }

    /**
     * Same as Field.builder; both return an empty builder.
     */
    public static FieldBuilder builder() {
      return new FieldBuilder();
    }

    public FieldBuilder name( String name ) {
      this.name = name;
      return this;
    }

    public FieldBuilder path( String path ) {
      this.path = path;
      return this;
    }

    public FieldBuilder type( int type ) {
      this.type = type;
      return this;
    }

    public FieldBuilder nullable( boolean nullable ) {
      this.nullable = nullable;
      return this;
    }

    public FieldBuilder ifNull( Object ifNull ) {
      this.ifNull = ifNull;
      return this;
    }

    /**
     * A null argument is ignored, so the default format is kept rather than set to null.
     */
    public FieldBuilder dateFormat( SimpleDateFormat dateFormat ) {
      if ( dateFormat != null ) {
        this.dateFormat = dateFormat;
      }
      return this;
    }

    public FieldBuilder precision( int precision ) {
      this.precision = precision;
      return this;
    }

    public FieldBuilder length( int length ) {
      this.length = length;
      return this;
    }

    public FieldBuilder columnOrdinal( int columnOrdinal ) {
      this.columnOrdinal = columnOrdinal;
      return this;
    }

    public FieldBuilder objectConverter( IObjectConverter objectConverter ) {
      this.objectConverter = objectConverter;
      return this;
    }

    /**
     * Copies every property from an existing field, including the raw path and the same dateFormat
     * and converter references, so later setter calls can override single values.
     */
    public FieldBuilder field( Field field ) {
      this.name = field.name;
      this.path = field.path;
      this.type = field.type;
      this.nullable = field.nullable;
      this.ifNull = field.ifNull;
      this.length = field.length;
      this.precision = field.precision;
      this.dateFormat = field.dateFormat;
      this.columnOrdinal = field.columnOrdinal;
      this.objectConverter = field.objectConverter;
      return this;
    }

    public Field build() {
      return new Field( name, path, type, nullable, ifNull, length, precision, dateFormat, columnOrdinal,
        objectConverter );
    }
  }

}

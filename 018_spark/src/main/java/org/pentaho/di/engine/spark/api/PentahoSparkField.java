/*
 * Mutable holder linking a field name to a Pentaho Field, a Spark SQL DataType and a Spark SQL
 * Column. Identity rests on the name alone, so fieldName must be set before an instance is
 * compared or hashed, or equals and hashCode throw NullPointerException.
 */
package org.pentaho.di.engine.spark.api;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.types.DataType;

public class PentahoSparkField {
    String fieldName;
    Field pentahoField;
    DataType sparkSqlDataType;
    Column sparkSqlColumn;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Field getPentahoField() {
        return pentahoField;
    }

    public void setPentahoField(Field pentahoField) {
        this.pentahoField = pentahoField;
    }

    public DataType getSparkSqlDataType() {
        return sparkSqlDataType;
    }

    public void setSparkSqlDataType(DataType sparkSqlDataType) {
        this.sparkSqlDataType = sparkSqlDataType;
    }

    public Column getSparkSqlColumn() {
        return sparkSqlColumn;
    }

    public void setSparkSqlColumn(Column sparkSqlColumn) {
        this.sparkSqlColumn = sparkSqlColumn;
    }

    @Override public boolean equals( Object o ) {
        if ( this == o ) {
            return true;
        }
        if ( o == null || getClass() != o.getClass() ) {
            return false;
        }

        PentahoSparkField that = (PentahoSparkField) o;

        // Two instances with the same name but different types or columns compare equal, so a hash
        // set keeps only one of them.
        return fieldName.equals( that.fieldName );
    }

    @Override public int hashCode() {
        return fieldName.hashCode();
    }
}

/*
 * Converts the hash-set unique-rows step settings into the UniqueRowsAelMeta that the Spark
 * unique-rows SQL builder reads. The entry method copies the step name, error description and
 * reject flag, switches row counting off, and then builds one UniqueRowsCompareField for each
 * configured compare field name. Each compare field is looked up in a Spark schema built from the
 * input row metadata. It is stored with its Pentaho field, a Spark column reference and its Spark
 * data type. No field is marked case-insensitive, so the builder adds no upper-cased columns for
 * this step.
 */
package org.pentaho.di.engine.spark.impl.ops.uniquerows.mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.engine.spark.api.Field;
import org.pentaho.di.engine.spark.api.PentahoSparkField;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsAelMeta;
import org.pentaho.di.engine.spark.impl.ops.uniquerows.model.UniqueRowsCompareField;
import org.pentaho.di.engine.spark.util.StructTypeMapper;
import org.pentaho.di.trans.steps.uniquerowsbyhashset.UniqueRowsByHashSetMeta;

public class UniqueRowsByHashetMetaDataMapper {

  // UniqueRowsByHashSetMeta -> UniqueRowsAelMeta init
  public static UniqueRowsAelMeta fromPdiToAelUniqueRowsByHashSetRowsMeta(UniqueRowsByHashSetMeta uniqueRowsByHashSetMeta,
      RowMetaInterface inRowMeta, RowMetaInterface outRowMeta) {

    // init and populate uniqueRowsAelMeta
    UniqueRowsAelMeta uniqueRowsAelMeta = new UniqueRowsAelMeta();
    uniqueRowsAelMeta.setStepName(uniqueRowsByHashSetMeta.getParentStepMeta().getName());
    // This step has no counter option, so counting is always off and the counter name stays null;
    // the SQL builder then emits no count(*) window column.
    uniqueRowsAelMeta.setAddCounterToOputut(false);
    uniqueRowsAelMeta.setCounterField(null);
    uniqueRowsAelMeta.setDuplicateRowErrorDescription(uniqueRowsByHashSetMeta.getErrorDescription());
    uniqueRowsAelMeta.setRedirectDuplicateRow(uniqueRowsByHashSetMeta.isRejectDuplicateRow());
    // The mapper also writes the ignore-case flag onto the meta it is passed, so it must receive
    // this same instance.
    uniqueRowsAelMeta.setCompareFields(mapCompareFields(uniqueRowsAelMeta, uniqueRowsByHashSetMeta, inRowMeta, outRowMeta));

    return uniqueRowsAelMeta;
  }

  protected static List<UniqueRowsCompareField> mapCompareFields(UniqueRowsAelMeta uniqueRowsAelMeta,
      UniqueRowsByHashSetMeta uniqueRowsMeta, RowMetaInterface inRowMeta, RowMetaInterface outRowMeta) {
    List<UniqueRowsCompareField> uniqueRowsCompareFields = new ArrayList<UniqueRowsCompareField>();
    // Built once and shared by every compare field lookup below.
    StructType inSchema = new StructTypeMapper(inRowMeta).schema();


    // map compare fields (from appropriate 'fields' fields on UniqueRowsByHashSetMeta)
    uniqueRowsCompareFields = IntStream.range(0, uniqueRowsMeta.getCompareFields().length).mapToObj(i -> {
      UniqueRowsCompareField uniqueRowsCompareField = new UniqueRowsCompareField();
      String compareFieldName = uniqueRowsMeta.getCompareFields()[i];

      uniqueRowsCompareField.setCompareField(mapPentahoSparkField(compareFieldName, inSchema, inRowMeta));

      // this step has no case-insensitive comparison, but these values
      // are still required by the unique rows impl in Spark
      uniqueRowsCompareField.setIgnoreCase(false);
      // Set inside the per-field loop, so an empty compare field list leaves this flag at the
      // meta's default.
      uniqueRowsAelMeta.setHasIgnoreCaseFields(false);

      return uniqueRowsCompareField;
    }).collect(Collectors.toList());

    return uniqueRowsCompareFields;
  }

  protected static PentahoSparkField mapPentahoSparkField(String fieldName, StructType schema, RowMetaInterface rowMeta) {
    PentahoSparkField pentahoSparkField = new PentahoSparkField();
    // getFieldIndex returns a Scala Option, and get() throws when the name is absent, so every
    // compare field must exist in inRowMeta.
    DataType dataType = schema.fields()[(Integer) schema.getFieldIndex(fieldName).get()].dataType();
    Column column = functions.col(fieldName);
    Field pentahoField = StructTypeMapper.fromField(fieldName, rowMeta);

    pentahoSparkField.setFieldName(fieldName);
    pentahoSparkField.setPentahoField(pentahoField);
    pentahoSparkField.setSparkSqlColumn(column);
    pentahoSparkField.setSparkSqlDataType(dataType);

    return pentahoSparkField;
  }
}

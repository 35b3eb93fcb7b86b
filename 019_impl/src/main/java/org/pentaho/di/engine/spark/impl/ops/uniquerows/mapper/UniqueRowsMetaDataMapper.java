/*
 * Converts the unique-rows step settings into the UniqueRowsAelMeta that the Spark unique-rows SQL
 * builder reads. The entry method copies the step name, counter flag and counter name, error
 * description and reject flag, then builds one UniqueRowsCompareField for each configured compare
 * field. Each compare field is looked up in a Spark schema built from the input row metadata. Its
 * per-field case-insensitive flag is copied across, and if any field is case-insensitive the meta
 * as a whole is marked as having ignore-case fields.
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
import org.pentaho.di.trans.steps.uniquerows.UniqueRowsMeta;

public class UniqueRowsMetaDataMapper {

  // UniqueRowsMeta -> UniqueRowsAelMeta init
  public static UniqueRowsAelMeta fromPdiToAelUniqueRowsMeta(UniqueRowsMeta uniqueRowsMeta, RowMetaInterface inRowMeta,
      RowMetaInterface outRowMeta) {

    // init and populate uniqueRowsAelMeta
    UniqueRowsAelMeta uniqueRowsAelMeta = new UniqueRowsAelMeta();
    uniqueRowsAelMeta.setStepName(uniqueRowsMeta.getParentStepMeta().getName());
    // When counting is on, the counter name becomes the alias of the count(*) window column in the
    // inner select, and the outer select picks it up again.
    uniqueRowsAelMeta.setAddCounterToOputut(uniqueRowsMeta.isCountRows());
    uniqueRowsAelMeta.setCounterField(uniqueRowsMeta.getCountField());
    uniqueRowsAelMeta.setDuplicateRowErrorDescription(uniqueRowsMeta.getErrorDescription());
    uniqueRowsAelMeta.setRedirectDuplicateRow(uniqueRowsMeta.isRejectDuplicateRow());
    uniqueRowsAelMeta.setCompareFields(mapCompareFields(uniqueRowsAelMeta, uniqueRowsMeta, inRowMeta, outRowMeta));

    return uniqueRowsAelMeta;
  }

  protected static List<UniqueRowsCompareField> mapCompareFields(UniqueRowsAelMeta uniqueRowsAelMeta, UniqueRowsMeta uniqueRowsMeta,
      RowMetaInterface inRowMeta, RowMetaInterface outRowMeta) {
    List<UniqueRowsCompareField> uniqueRowsCompareFields = new ArrayList<UniqueRowsCompareField>();
    StructType inSchema = new StructTypeMapper(inRowMeta).schema();


    // map compare fields (from appropriate 'fields' fields on UniqueRowsMeta)
    uniqueRowsCompareFields = IntStream.range(0, uniqueRowsMeta.getCompareFields().length).mapToObj(i -> {
      UniqueRowsCompareField uniqueRowsCompareField = new UniqueRowsCompareField();
      String compareFieldName = uniqueRowsMeta.getCompareFields()[i];
      // This array is read at the same index as the names, so it must be at least as long as the
      // compare field array, and a null entry throws when it is unboxed below.
      Boolean compareCaseInsensitive = uniqueRowsMeta.getCaseInsensitive()[i];

      uniqueRowsCompareField.setCompareField(mapPentahoSparkField(compareFieldName, inSchema, inRowMeta));
      uniqueRowsCompareField.setIgnoreCase(compareCaseInsensitive);
      // The flag is only ever raised here, never cleared. With flags [false, true], the meta
      // reports ignore-case fields, so the builder adds upper-cased copies of those string
      // columns.
      if (compareCaseInsensitive) {
        uniqueRowsAelMeta.setHasIgnoreCaseFields(true);
      }

      return uniqueRowsCompareField;
    }).collect(Collectors.toList());

    return uniqueRowsCompareFields;
  }

  protected static PentahoSparkField mapPentahoSparkField(String fieldName, StructType schema, RowMetaInterface rowMeta) {
    PentahoSparkField pentahoSparkField = new PentahoSparkField();
    // The lookup throws if the name is missing from the input schema.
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

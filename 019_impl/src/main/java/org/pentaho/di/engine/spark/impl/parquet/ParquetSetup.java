package org.pentaho.di.engine.spark.impl.parquet;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.column.ParquetProperties.WriterVersion;
import org.apache.parquet.hadoop.ParquetOutputFormat;

/**
 * Sets the Parquet writer's settings in a Hadoop configuration, where Spark's Parquet writer reads them.
 */
public class ParquetSetup {

  private ParquetSetup() {
  }

  public static void enableDictionary( Configuration conf, boolean enable ) {
    conf.setBoolean( ParquetOutputFormat.ENABLE_DICTIONARY, enable );
  }

  /** Bytes of a data page. */
  public static void setPageSize( Configuration conf, int pageSize ) {
    conf.setInt( ParquetOutputFormat.PAGE_SIZE, pageSize );
  }

  /** Sets the bytes of a dictionary page. */
  public static void setDictionaryPageSize( Configuration conf, int dictionaryPageSize ) {
    conf.setInt( ParquetOutputFormat.DICTIONARY_PAGE_SIZE, dictionaryPageSize );
  }

  /** Bytes of a row group. */
  public static void setBlockSize( Configuration conf, int blockSize ) {
    conf.setInt( ParquetOutputFormat.BLOCK_SIZE, blockSize );
  }

  /** The writer version by name (PARQUET_1_0, PARQUET_2_0) or short name (v1, v2). */
  public static void setParquetVersion( Configuration conf, String version ) {
    conf.set( ParquetOutputFormat.WRITER_VERSION, WriterVersion.fromString( version ).name() );
  }
}

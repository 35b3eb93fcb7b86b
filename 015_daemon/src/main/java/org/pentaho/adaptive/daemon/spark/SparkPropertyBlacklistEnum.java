/*
 * Names the Spark properties that SparkConfigGenerator strips from user-supplied sources before it
 * writes spark-defaults.conf. Lookup compares names case-insensitively, so SPARK.MASTER also
 * matches; a null or blank name matches nothing.
 */
package org.pentaho.adaptive.daemon.spark;

public enum  SparkPropertyBlacklistEnum {
  SPARK_MASTER_PROP("spark.master"),
  SPARK_YARN_DIST_ARCHIVE_PROP("spark.yarn.dist.archives"),
  SPARK_JARS_PROP("spark.jars"),
  SPARK_APP_NAME("spark.app.name");

  private String sparkPropertyName;

  private SparkPropertyBlacklistEnum(String sparkPropertyName) {
    this.sparkPropertyName = sparkPropertyName;
  }

  public static boolean isSparkPropertyBlacklisted(String sparkPropertyName)
  {
    return getSparkPropBlacklistEnum(sparkPropertyName) != null;
  }

  public static SparkPropertyBlacklistEnum getSparkPropBlacklistEnum(String sparkPropertyName)
  {
    SparkPropertyBlacklistEnum[] enumValues = SparkPropertyBlacklistEnum.values();
    // The blank test trims the name, but matching uses the untrimmed name, so " spark.master" is
    // not found.
    if(sparkPropertyName == null || sparkPropertyName.trim().isEmpty())
    {
      return null;
    }

    for(SparkPropertyBlacklistEnum blacklistProp : enumValues)
    {
      if(blacklistProp.getSparkPropertyName().equalsIgnoreCase(sparkPropertyName))
      {
        return blacklistProp;
      }
    }
    return null;
  }

  public String getSparkPropertyName() {
    return sparkPropertyName;
  }
}

package org.pentaho.di.core.database;

import org.pentaho.di.core.plugins.DatabaseMetaPlugin;

/**
 * DB2 database meta registered through the DatabaseMetaPlugin annotation.
 */
@DatabaseMetaPlugin(type = "DB2", typeDescription = "IBM D2")
public class CustomDB2DatabaseMeta extends DB2DatabaseMeta{
	
	@Override
	  public String getTruncateTableStatement( String tableName ) {

	    // Table name is appended as given, so a null name yields "TRUNCATE TABLE null".
	    return "TRUNCATE TABLE " + tableName;
	  }
	

}

/*
 * Holds the mutable working state of one upsert/delete step run: database handles, prepared
 * statements, row layouts, key index arrays, a batch buffer, savepoint flags and sequence bounds.
 * Nearly all fields are public and are read and written directly by other code. Only db, dbUp and
 * lookup also have accessors, which do nothing but get or set the field. Each field starts null,
 * zero or false until filled, except releaseSavepoint, which starts true, and the two maps and
 * batchBuffer, which start empty.
 */
package com.sytalin.pentaho.step.upsertdelete;

import java.sql.PreparedStatement;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Counter;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;

@SuppressWarnings("all")
public class UpsertDeleteData extends BaseStepData implements StepDataInterface {

    public Database	db						= null;
    public Database	dbUp					= null;
    public Database	dbDel					= null;
    public Database	dbIna					= null;

    public int		warnings				= 0;

    public String	tableName				= null;

    public int[]	valuenrsIns;

    public int[]	valuenrsUp;

    public int[]	valuenrsIna;

    /**
     * A Hashtable throws NullPointerException on a null key or value, so every statement stored
     * here and its key must be non-null.
     */
    public Map<String, PreparedStatement>	preparedStatements		= new Hashtable<String, PreparedStatement>();

    public SimpleDateFormat	dateFormater;

    public boolean			batchMode;
    /**
     * Starts empty and holds the row arrays themselves, not copies, so later changes to a buffered
     * array show up here.
     */
    public List<Object[]>	batchBuffer		= new ArrayList<Object[]>();

    public boolean			sendToErrorRow;

    public RowMetaInterface	outputRowMeta;
    public RowMetaInterface	insertRowMeta;

    public boolean			useSafePoints;
    public Savepoint		savepoint;
    /**
     * The only flag that defaults to true; the other booleans start false.
     */
    public boolean			releaseSavepoint		= true;

    public DatabaseMeta databaseMeta;

    /**
     * A missing key returns null, and unboxing that into an int throws NullPointerException.
     */
    public Map<String, Integer> commitCounterMap = new HashMap<>();

    /** commit size for this table */
    public int commitSize;

    /**
     * Private, unlike its neighbours, so it is reached only through getLookup and setLookup.
     */
    private String lookup;

    public Counter counter;

    // Start value of the sequence
    public long		start;

    public long		increment;
    public long		maximum;

    public String	realSchemaName			= null;
    public String	realSequenceName		= null;
    //UPDATE
    public int		commitSizeUp;
    public int[]	keynrs;
    public int[]	keynrs2;
    public String	stringErrorKeyNotFound;

    public String			schemaTable;
    public String			stringFieldnames;
    public PreparedStatement	prepStatementLookup;
    public PreparedStatement	prepStatementUpdate;
    public RowMetaInterface		lookupParameterRowMeta;
    public RowMetaInterface		lookupReturnRowMeta;
    public RowMetaInterface		updateParameterRowMeta;

    //DELETE
    public int[]				keynrsDel;
    public int[]				keynrsDel2;
    public RowMetaInterface		deleteParameterRowMeta;
    public RowMetaInterface		inativaParameterRowMeta;
    public RowMetaInterface		lookupReturnRowMetaIna;

    public PreparedStatement	prepStatementDelete;
    public PreparedStatement	prepStatementInativa;
    public PreparedStatement	prepStatementLookupIna;



    public UpsertDeleteData() {
        super();
    }

    /**
     * The db and dbUp accessors neither copy nor check the handle, and both fields stay public, so
     * code can skip these methods.
     */
    public Database getDb() {
        return this.db;
    }

    public void setDb(Database db) {
        this.db = db;
    }

    public Database getDbUp() {
        return this.dbUp;
    }

    public void setDbUp(Database dbUp) {
        this.dbUp = dbUp;
    }

    public String getLookup() {
        return lookup;
    }

    public void setLookup(String lookup) {
        this.lookup = lookup;
    }

}

/*
 * Holds the mutable per-run state of a step as public fields: database connections, prepared
 * statements and the row metadata for their parameters, two input row sets with their current
 * rows, and paired per-side lists of buffers, temporary files and compressed input streams. The
 * constructor allocates the ten per-side file, buffer-size and stream lists and sets
 * releaseSavepoint. Any field not initialised at its declaration or in the constructor stays null,
 * false or zero until other code assigns it. Accessors exist only for db, dbUp and the private
 * lookup string.
 */
package com.sytalin.pentaho.step.mergeupsertdelete;

import java.io.DataInputStream;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.Savepoint;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.vfs2.FileObject;
import org.pentaho.di.core.Counter;
import org.pentaho.di.core.RowSet;
import org.pentaho.di.core.database.Database;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.trans.step.BaseStepData;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.steps.sort.RowTempFile;

public class MergeUpsertDeleteData extends BaseStepData implements StepDataInterface {
	
	/**
	 * Four separate Database references, so each of these may hold its own connection object.
	 */
	public Database db = null;
	public Database dbUp = null;
	public Database dbDel = null;
	public Database dbIna = null;
	
	public int warnings = 0;
	
	public String tableName = null;
	
	public int valuenrsIns[];
	public int valuenrsUp[];
	public int valuenrsIna[];
	
	/**
	 * A Hashtable rejects null keys and values, so every statement stored here needs a non-null
	 * key and a non-null statement. Its methods are synchronized.
	 */
	public Map<String, PreparedStatement> preparedStatements = new Hashtable<String, PreparedStatement>();
	public SimpleDateFormat dateFormater;
	public boolean batchMode;
	public List<Object[]> rowsMerge;
	
	/**
	 * Each RowSet pairs with the row array below it: one with oneRowSet and two with twoRowSet.
	 * The numbered lists further down follow the same 1 and 2 split.
	 */
	public RowSet oneRowSet;
	public RowSet twoRowSet;
	public Object[] one;
	public Object[] two;
	
	public int[] keyMergeNrs;
	public int[] valueMergeNrs;

	public List<GZIPInputStream> gzis1;
	public List<GZIPInputStream> gzis2;
	public List<InputStream> fis1;
	public List<InputStream> fis2;
	public List<DataInputStream> dis1;
	public List<DataInputStream> dis2;
	public List<FileObject> filesOrder1;
	public List<FileObject> filesOrder2;
	
	public boolean compressFiles;
	public int[] fieldOrdernrs;
	
	public int getBufferIndex1;
	public int getBufferIndex2;
	public List<Integer> bufferSizes1;
	public List<Integer> bufferSizes2;
	
	public List<Object[]> rowBuffer1;
	public List<Object[]> rowBuffer2;
	public List<RowTempFile> tempRows1;
	public List<RowTempFile> tempRows2;
	public List<Object[]> buffer1;
	public List<Object[]> buffer2;
	
	public List<Object[]> rows1;
	public List<Object[]> rows2;

	public Comparator<Object[]> rowComparator;
	public Comparator<RowTempFile> comparator;

	public int freeCounter;
	public int freeMemoryPct;
	public int freeMemoryPctLimit;
	public int memoryReporting;
	public int minSortSize;
	public int sortSize;
	/**
	 * Created at construction, so it starts as an empty list rather than null, unlike rowsMerge.
	 */
	public List<Object[]> batchBuffer = new ArrayList<Object[]>();
	public boolean sendToErrorRow;

	public RowMetaInterface inputRowMeta;
	public RowMetaInterface outputRowMeta;
	
	public RowMetaInterface insertRowMeta;
	
    public boolean useSafePoints;
    public Savepoint savepoint;
    public boolean releaseSavepoint;
    public DatabaseMeta databaseMeta;
    /**
     * Unlike preparedStatements, this HashMap accepts a null key and null counts.
     */
    public Map<String,Integer> commitCounterMap=new HashMap<String,Integer>();
    public int commitSize;
    /**
     * The only private field here, so it is read and written through getLookup and setLookup.
     */
    private String lookup; 
	public Counter counter;
	public long start;

	public long increment;
	public long maximum;
	public String realSchemaName;	
	public String realSequenceName;	
	
	public int commitSizeUp;
	public int[] keynrs;
	public int[] keynrs2;
	public String stringErrorKeyNotFound;
	public String schemaTable;
	public String stringFieldnames;
	public PreparedStatement prepStatementLookup;
	public PreparedStatement prepStatementUpdate;
	public RowMetaInterface lookupParameterRowMeta;
	public RowMetaInterface lookupReturnRowMeta;	
	public RowMetaInterface updateParameterRowMeta;	
	
	public int[] keynrsDel;
	public int[] keynrsDel2;
	public RowMetaInterface deleteParameterRowMeta;
	public RowMetaInterface inativaParameterRowMeta;	
	public RowMetaInterface lookupReturnRowMetaIna;

	public PreparedStatement prepStatementDelete;
	public PreparedStatement prepStatementInativa;
	public PreparedStatement prepStatementLookupIna;	

	
	/**
	 * The constructor allocates only the per-side lists for files, buffer sizes and the three
	 * stream kinds. rowBuffer1, tempRows1, buffer1, rows1 and their side-two partners stay null
	 * until assigned.
	 */
	public MergeUpsertDeleteData() {
		super();
		// releaseSavepoint is the only boolean set to true here. useSafePoints, batchMode,
		// compressFiles and sendToErrorRow keep the default false.
		this.releaseSavepoint = true;
		// Assigning null repeats the default for these String fields and changes nothing.
		this.realSchemaName = null;
		this.realSequenceName = null;
		this.filesOrder1 = new ArrayList<FileObject>();
		this.filesOrder2 = new ArrayList<FileObject>();
		this.bufferSizes1 = new ArrayList<Integer>();
		this.bufferSizes2 = new ArrayList<Integer>();
		this.gzis1 = new ArrayList<GZIPInputStream>();
		this.gzis2 = new ArrayList<GZIPInputStream>();
		this.fis1 = new ArrayList<InputStream>();
		this.fis2 = new ArrayList<InputStream>();		
		this.dis1 = new ArrayList<DataInputStream>();
		this.dis2 = new ArrayList<DataInputStream>();
	}

	/**
	 * @return the db
	 */
	public Database getDb() {
		return db;
	}

	/**
	 * @param db the db to set
	 */
	public void setDb(Database db) {
		// The previous reference is simply overwritten. Any connection it held is not closed here.
		this.db = db;
	}

	/**
	 * @return the dbUp
	 */
	public Database getDbUp() {
		return dbUp;
	}

	/**
	 * @param dbUp the dbUp to set
	 */
	public void setDbUp(Database dbUp) {
		// Like setDb, this swaps the reference without touching the old Database.
		this.dbUp = dbUp;
	}

	/**
	 * @return the lookup
	 */
	public String getLookup() {
		return lookup;
	}

	/**
	 * @param lookup the lookup to set
	 */
	public void setLookup(String lookup) {
		this.lookup = lookup;
	}
	
	

}

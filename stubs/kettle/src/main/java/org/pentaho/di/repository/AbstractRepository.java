// Stand-in for the ETL host's repository base: keeps step and job-entry attributes in memory, keyed by object
// id, index and code.
package org.pentaho.di.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pentaho.di.core.exception.KettleException;

/**
 * Stand-in for the ETL host's repository base: keeps step and job-entry attributes in memory, keyed by
 * object id, index and code. Storage of jobs and transformations is left to the subclass.
 */
public abstract class AbstractRepository implements Repository {
  private final Map<String, String> attributes = new ConcurrentHashMap<String, String>();

  private static String key(String kind, ObjectId id, int nr, String code) {
    return kind + "|" + (id == null ? null : id.getId()) + "|" + nr + "|" + code;
  }

  private void put(String kind, ObjectId id, int nr, String code, String value) {
    String k = key(kind, id, nr, code);
    if (value == null) {
      attributes.remove(k);
    } else {
      attributes.put(k, value);
    }
  }

  private String get(String kind, ObjectId id, int nr, String code) {
    return attributes.get(key(kind, id, nr, code));
  }

  /**
   * Counts indexes from 0 up to the first missing one, so a gap hides the later entries, while the
   * host's database repository counts every stored row with that code.
   */
  private int count(String kind, ObjectId id, String code) {
    int n = 0;
    while (attributes.containsKey(key(kind, id, n, code))) {
      n++;
    }
    return n;
  }

  private static long toLong(String v) {
    return v == null || v.isEmpty() ? 0L : Long.parseLong(v);
  }

  private static boolean toBoolean(String v) {
    return "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
  }

  public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, String value)
    throws KettleException {
    // The transformation id is ignored: attributes are keyed by step id alone and live only in
    // this in-memory map.
    put("S", idStep, 0, code, value);
  }

  public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, long value)
    throws KettleException {
    put("S", idStep, 0, code, Long.toString(value));
  }

  public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, String code, boolean value)
    throws KettleException {
    put("S", idStep, 0, code, value ? "Y" : "N");
  }

  public void saveStepAttribute(ObjectId idTransformation, ObjectId idStep, int nr, String code, String value)
    throws KettleException {
    put("S", idStep, nr, code, value == null ? "" : value);
  }

  public String getStepAttributeString(ObjectId idStep, String code) throws KettleException {
    return get("S", idStep, 0, code);
  }

  public String getStepAttributeString(ObjectId idStep, int nr, String code) throws KettleException {
    String v = get("S", idStep, nr, code);
    return v == null || v.isEmpty() ? null : v;
  }

  public long getStepAttributeInteger(ObjectId idStep, String code) throws KettleException {
    return toLong(get("S", idStep, 0, code));
  }

  public boolean getStepAttributeBoolean(ObjectId idStep, String code) throws KettleException {
    return toBoolean(get("S", idStep, 0, code));
  }

  public int countNrStepAttributes(ObjectId idStep, String code) throws KettleException {
    return count("S", idStep, code);
  }

  public void saveJobEntryAttribute(ObjectId idJob, ObjectId idJobentry, String code, String value)
    throws KettleException {
    put("J", idJobentry, 0, code, value);
  }

  public String getJobEntryAttributeString(ObjectId idJobentry, String code) throws KettleException {
    return get("J", idJobentry, 0, code);
  }
}

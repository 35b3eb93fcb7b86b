// Stand-in for the ETL host's built-in text file output: writes each row as a separated line (values enclosed
// when they hold the separator or enclosure, or always when forced), an optional header line, and passes the
// rows on.
package org.pentaho.di.trans.steps.textfileoutput;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.ResultFile;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.exception.KettleStepException;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;

/**
 * Stand-in for the ETL host's built-in text file output: writes each row as a separated line (values
 * enclosed when they hold the separator or enclosure, or always when forced), an optional header line,
 * and passes the rows on.
 */
public class TextFileOutput extends BaseStep implements StepInterface {
  private TextFileOutputMeta meta;
  private TextFileOutputData data;
  private final Map<String, ResultFile> resultFiles = new LinkedHashMap<String, ResultFile>();

  public TextFileOutput(StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
    Trans trans) {
    super(stepMeta, stepDataInterface, copyNr, transMeta, trans);
  }

  public boolean init(StepMetaInterface smi, StepDataInterface sdi) {
    meta = (TextFileOutputMeta) smi;
    data = (TextFileOutputData) sdi;
    if (!super.init(smi, sdi)) {
      return false;
    }
    if (!meta.isDoNotOpenNewFileInit()) {
      try {
        openNewFile();
      } catch (KettleException e) {
        logError("Couldn't open file " + data.filename, e);
        setErrors(1);
        return false;
      }
    }
    return true;
  }

  public void openNewFile() throws KettleException {
    data.filename = meta.buildFilename(this, new Date());
    File file = new File(data.filename);
    try {
      boolean exists = file.exists() && file.length() > 0;
      if (file.getParentFile() != null) {
        // Parent folders are always created here, whereas the host step creates them only when its
        // create-parent-folder option is on.
        file.getParentFile().mkdirs();
      }
      // The file is opened through java.io, so only local paths work. The host step opens its
      // files through Apache VFS and can also compress or split them, which this stub never does.
      data.writer = new BufferedOutputStream(new FileOutputStream(file, meta.isFileAppended()));
      if (meta.isHeaderEnabled() && !(meta.isFileAppended() && exists)) {
        first = true;
      }
      if (meta.isAddToResultFiles()) {
        resultFiles.put(file.getAbsolutePath(), new ResultFile(ResultFile.FILE_TYPE_GENERAL,
            file.getAbsolutePath(), getTransMeta() == null ? null : getTransMeta().getName(), getStepname()));
      }
    } catch (IOException e) {
      throw new KettleException("Error opening file " + data.filename, e);
    }
  }

  public boolean processRow(StepMetaInterface smi, StepDataInterface sdi) throws KettleException {
    meta = (TextFileOutputMeta) smi;
    data = (TextFileOutputData) sdi;
    Object[] r = getRow();
    if (r == null) {
      closeFile();
      setOutputDone();
      return false;
    }
    if (data.writer == null) {
      openNewFile();
    }
    if (first) {
      first = false;
      data.outputRowMeta = getInputRowMeta().clone();
      data.fieldnrs = null;
      if (meta.isHeaderEnabled() && !(meta.isFileAppended() && new File(data.filename).length() > 0)) {
        writeHeader();
      }
    }
    writeRow(data.outputRowMeta, r);
    putRow(data.outputRowMeta, r);
    incrementLinesOutput();
    return true;
  }

  private int[] fieldnrs(RowMetaInterface rowMeta) throws KettleStepException {
    TextFileField[] fields = meta().getOutputFields();
    if (fields == null || fields.length == 0) {
      int[] nrs = new int[rowMeta.size()];
      for (int i = 0; i < nrs.length; i++) {
        nrs[i] = i;
      }
      return nrs;
    }
    int[] nrs = new int[fields.length];
    for (int i = 0; i < fields.length; i++) {
      nrs[i] = rowMeta.indexOfValue(fields[i].getName());
      if (nrs[i] < 0) {
        throw new KettleStepException("Field [" + fields[i].getName() + "] couldn't be found in the input stream!");
      }
    }
    return nrs;
  }

  private TextFileOutputMeta meta() {
    return meta != null ? meta : (TextFileOutputMeta) getStepMeta().getStepMetaInterface();
  }

  private TextFileOutputData data() {
    return data != null ? data : (TextFileOutputData) getStepDataInterface();
  }

  private void write(String text) throws KettleStepException {
    try {
      data().writer.write(text.getBytes(Const.NVL(meta().getEncoding(), "UTF-8")));
    } catch (IOException e) {
      throw new KettleStepException("Error writing to file " + data().filename, e);
    }
  }

  private String enclose(String value) {
    String enclosure = meta().getEnclosure();
    String separator = Const.NVL(meta().getSeparator(), "");
    if (Const.isEmpty(enclosure)) {
      return value;
    }
    boolean needed = meta().isEnclosureForced() || (!separator.isEmpty() && value.contains(separator))
        || value.contains(enclosure) || value.contains("\n") || value.contains("\r");
    return needed ? enclosure + value.replace(enclosure, enclosure + enclosure) + enclosure : value;
  }

  public void writeHeader() throws KettleStepException {
    TextFileOutputData d = data();
    if (d.fieldnrs == null) {
      d.fieldnrs = fieldnrs(d.outputRowMeta);
    }
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < d.fieldnrs.length; i++) {
      if (i > 0) {
        line.append(Const.NVL(meta().getSeparator(), ""));
      }
      line.append(enclose(d.outputRowMeta.getValueMeta(d.fieldnrs[i]).getName()));
    }
    write(line.append(meta().getNewLine()).toString());
  }

  /** Writes one row as a line (no line end for the NONE format). */
  public void writeRow(RowMetaInterface rowMeta, Object[] r) throws KettleStepException {
    TextFileOutputData d = data();
    if (d.fieldnrs == null) {
      d.fieldnrs = fieldnrs(rowMeta);
    }
    TextFileField[] fields = meta().getOutputFields();
    StringBuilder line = new StringBuilder();
    try {
      for (int i = 0; i < d.fieldnrs.length; i++) {
        if (i > 0) {
          line.append(Const.NVL(meta().getSeparator(), ""));
        }
        ValueMetaInterface v = rowMeta.getValueMeta(d.fieldnrs[i]);
        TextFileField field = fields == null || fields.length == 0 ? null : fields[i];
        // Only the format mask of a field is applied. The host step also pads and trims to the
        // field's length and precision and uses its currency, decimal and grouping symbols, which
        // this stub's field does not hold.
        if (field != null && !Const.isEmpty(field.getFormat())) {
          v = v.clone();
          v.setConversionMask(field.getFormat());
        }
        Object value = d.fieldnrs[i] < r.length ? r[d.fieldnrs[i]] : null;
        String text = v.getString(value);
        if (text == null) {
          line.append(field == null ? "" : Const.NVL(field.getNullString(), ""));
        } else {
          line.append(enclose(text));
        }
      }
    } catch (KettleException e) {
      throw new KettleStepException("Error converting a value for the file", e);
    }
    write(line.append(meta().getNewLine()).toString());
  }

  /**
   * No footer line is written before closing, unlike the host step when its footer option is on.
   */
  private void closeFile() {
    if (data.writer != null) {
      try {
        data.writer.close();
      } catch (IOException e) {
        logError("Error closing file " + data.filename, e);
      }
      data.writer = null;
    }
  }

  public Map<String, ResultFile> getResultFiles() {
    return resultFiles;
  }

  public void dispose(StepMetaInterface smi, StepDataInterface sdi) {
    data = (TextFileOutputData) sdi;
    closeFile();
    super.dispose(smi, sdi);
  }
}

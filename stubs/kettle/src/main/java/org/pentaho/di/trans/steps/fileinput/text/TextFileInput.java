// Stand-in for the host's built-in text file input step: reads the configured files line by line
// (skipping the header line) and sends each line as a typed row.
package org.pentaho.di.trans.steps.fileinput.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.row.RowMeta;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.Trans;
import org.pentaho.di.trans.TransMeta;
import org.pentaho.di.trans.step.BaseStep;
import org.pentaho.di.trans.step.StepDataInterface;
import org.pentaho.di.trans.step.StepInterface;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.pentaho.di.trans.steps.file.BaseFileInputAdditionalField;

public class TextFileInput extends BaseStep implements StepInterface {

  public TextFileInput( StepMeta stepMeta, StepDataInterface stepDataInterface, int copyNr, TransMeta transMeta,
                        Trans trans ) {
    super( stepMeta, stepDataInterface, copyNr, transMeta, trans );
  }

  public boolean processRow( StepMetaInterface smi, StepDataInterface sdi ) throws KettleException {
    TextFileInputMeta meta = (TextFileInputMeta) smi;
    TextFileInputData data = (TextFileInputData) sdi;
    data.outputRowMeta = new RowMeta();
    meta.getFields( data.outputRowMeta, getStepname(), null, null, this, repository, metaStore );
    RowMetaInterface convertRowMeta = data.outputRowMeta.cloneToType( ValueMetaInterface.TYPE_STRING );
    // Each name is opened as a single local file through java.nio, with a leading "file:" cut off;
    // file masks, exclude masks, subfolders, required flags and file names sent by another step
    // are not used here, though the host's text file input resolves its file list through these
    // settings.
    for ( String name : meta.getFileName() ) {
      String fileName = environmentSubstitute( name );
      Charset charset = meta.content.encoding == null ? Charset.defaultCharset() : Charset.forName( meta.content.encoding );
      try ( BufferedReader reader = new BufferedReader( new InputStreamReader(
        Files.newInputStream( Paths.get( fileName.startsWith( "file:" ) ? fileName.substring( 5 ) : fileName ) ),
        charset ) ) ) {
        String line;
        long lineNr = 0;
        while ( ( line = reader.readLine() ) != null && !isStopped() ) {
          if ( lineNr++ == 0 && meta.content.header ) {
            continue;
          }
          putRow( data.outputRowMeta, TextFileInputUtils.convertLineToRow( log, new TextFileLine( line, lineNr, null ),
            meta, new Object[ 0 ], 0, data.outputRowMeta, convertRowMeta, fileName, lineNr,
            environmentSubstitute( meta.content.separator ), environmentSubstitute( meta.content.enclosure ),
            environmentSubstitute( meta.content.escapeCharacter ), null, new BaseFileInputAdditionalField(), null,
            null, false, new Date(), null, null, null, 0 ) );
        }
      } catch ( IOException e ) {
        throw new KettleException( "Unable to read file " + fileName, e );
      }
    }
    setOutputDone();
    return false;
  }
}

// Stand-in for the host's text file input helpers: turns one line into a typed row, splitting it at
// the delimiter (values may be enclosed; a doubled enclosure or the escape character keeps an
// enclosure inside a value) or, for the "Fixed" file type, by the field lengths.
package org.pentaho.di.trans.steps.fileinput.text;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.row.RowMetaInterface;
import org.pentaho.di.core.row.ValueMetaInterface;
import org.pentaho.di.trans.steps.file.BaseFileInputAdditionalField;

public class TextFileInputUtils {

  /**
   * The row holds the pass-through values first, then one value per field of outputRowMeta,
   * converted from the text with the matching String meta of convertRowMeta. The error handler,
   * file attributes and additional fields are the host's file bookkeeping and are not used here.
   */
  public static Object[] convertLineToRow( LogChannelInterface log, TextFileLine textFileLine, TextFileInputMeta info,
                                           Object[] passThruFields, int nrPassThruFields,
                                           RowMetaInterface outputRowMeta, RowMetaInterface convertRowMeta,
                                           String fname, long rowNr, String delimiter, String enclosure,
                                           String escapeCharacter, Object errorHandler,
                                           BaseFileInputAdditionalField additionalOutputFields, String shortFilename,
                                           String path, boolean hidden, Date modificationDateTime, String uri,
                                           String rooturi, String extension, long size ) throws KettleException {
    Object[] row = new Object[ outputRowMeta.size() ];
    for ( int i = 0; i < nrPassThruFields && i < row.length; i++ ) {
      row[ i ] = passThruFields[ i ];
    }
    List<String> values = "Fixed".equalsIgnoreCase( info.content.fileType )
      ? fixedValues( textFileLine.line, outputRowMeta, nrPassThruFields )
      : splitLine( textFileLine.line, delimiter, enclosure, escapeCharacter );
    for ( int i = nrPassThruFields; i < row.length && i - nrPassThruFields < values.size(); i++ ) {
      ValueMetaInterface valueMeta = outputRowMeta.getValueMeta( i );
      String text = values.get( i - nrPassThruFields );
      try {
        row[ i ] = valueMeta.convertDataFromString( text, convertRowMeta.getValueMeta( i ), null, null,
          valueMeta.getTrimType() );
      } catch ( KettleException e ) {
        throw new KettleException( "Line " + rowNr + " of " + fname + ": can't convert [" + text + "] of field "
          + valueMeta.getName() + ": " + e.getMessage(), e );
      }
    }
    return row;
  }

  private static List<String> fixedValues( String line, RowMetaInterface rowMeta, int from ) {
    List<String> values = new ArrayList<>();
    int pos = 0;
    for ( int i = from; i < rowMeta.size() && pos < line.length(); i++ ) {
      int length = rowMeta.getValueMeta( i ).getLength();
      int end = length <= 0 ? line.length() : Math.min( line.length(), pos + length );
      values.add( line.substring( pos, end ) );
      pos = end;
    }
    return values;
  }

  static List<String> splitLine( String line, String delimiter, String enclosure, String escapeCharacter ) {
    List<String> values = new ArrayList<>();
    boolean hasEnclosure = enclosure != null && !enclosure.isEmpty();
    boolean hasEscape = escapeCharacter != null && !escapeCharacter.isEmpty();
    StringBuilder value = new StringBuilder();
    boolean enclosed = false;
    int i = 0;
    while ( i <= line.length() ) {
      if ( i == line.length() ) {
        values.add( value.toString() );
        break;
      }
      if ( hasEscape && line.startsWith( escapeCharacter, i ) && i + escapeCharacter.length() < line.length() ) {
        i += escapeCharacter.length();
        value.append( line.charAt( i++ ) );
      } else if ( hasEnclosure && line.startsWith( enclosure, i ) ) {
        if ( enclosed && line.startsWith( enclosure, i + enclosure.length() ) ) {
          value.append( enclosure );
          i += 2 * enclosure.length();
        } else {
          enclosed = !enclosed;
          i += enclosure.length();
        }
      } else if ( !enclosed && delimiter != null && !delimiter.isEmpty() && line.startsWith( delimiter, i ) ) {
        values.add( value.toString() );
        value.setLength( 0 );
        i += delimiter.length();
      } else {
        value.append( line.charAt( i++ ) );
      }
    }
    return values;
  }
}

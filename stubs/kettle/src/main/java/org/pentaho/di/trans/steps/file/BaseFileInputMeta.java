// Stand-in for the host's base of file input steps: the file list and the error settings, read
// from <file> entries (name, filemask, exclude_filemask, file_required, include_subfolders) and
// <error_ignored>.
package org.pentaho.di.trans.steps.file;

import java.util.List;

import org.pentaho.di.core.Const;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.trans.step.BaseStepMeta;
import org.pentaho.di.trans.step.StepMetaInterface;
import org.w3c.dom.Node;

public abstract class BaseFileInputMeta extends BaseStepMeta implements StepMetaInterface {

  public BaseFileInputFiles inputFiles = new BaseFileInputFiles();
  public BaseFileErrorHandling errorHandling = new BaseFileErrorHandling();

  public String[] getFileName() {
    return inputFiles.fileName;
  }

  protected void loadFiles( Node stepnode ) {
    List<Node> files = XMLHandler.getNodes( stepnode, "file" );
    BaseFileInputFiles f = new BaseFileInputFiles();
    int n = files.size();
    f.fileName = new String[ n ];
    f.fileMask = new String[ n ];
    f.excludeFileMask = new String[ n ];
    f.fileRequired = new String[ n ];
    f.includeSubFolders = new String[ n ];
    for ( int i = 0; i < n; i++ ) {
      Node file = files.get( i );
      f.fileName[ i ] = XMLHandler.getTagValue( file, "name" );
      f.fileMask[ i ] = XMLHandler.getTagValue( file, "filemask" );
      f.excludeFileMask[ i ] = XMLHandler.getTagValue( file, "exclude_filemask" );
      f.fileRequired[ i ] = Const.NVL( XMLHandler.getTagValue( file, "file_required" ), "N" );
      f.includeSubFolders[ i ] = Const.NVL( XMLHandler.getTagValue( file, "include_subfolders" ), "N" );
    }
    inputFiles = f;
    errorHandling = new BaseFileErrorHandling();
    errorHandling.errorIgnored = "Y".equalsIgnoreCase( XMLHandler.getTagValue( stepnode, "error_ignored" ) );
  }

  protected String getFilesXML() {
    StringBuilder xml = new StringBuilder();
    for ( int i = 0; i < inputFiles.fileName.length; i++ ) {
      xml.append( "<file>" ).append( XMLHandler.addTagValue( "name", inputFiles.fileName[ i ], false ) )
        .append( XMLHandler.addTagValue( "filemask", inputFiles.fileMask[ i ], false ) )
        .append( XMLHandler.addTagValue( "exclude_filemask", inputFiles.excludeFileMask[ i ], false ) )
        .append( XMLHandler.addTagValue( "file_required", inputFiles.fileRequired[ i ], false ) )
        .append( XMLHandler.addTagValue( "include_subfolders", inputFiles.includeSubFolders[ i ], false ) )
        .append( "</file>" ).append( Const.CR );
    }
    return xml.append( XMLHandler.addTagValue( "error_ignored", errorHandling.errorIgnored ) ).toString();
  }

  /** A copy whose file list and error settings can change without touching this one. */
  @Override public Object clone() {
    BaseFileInputMeta copy = (BaseFileInputMeta) super.clone();
    copy.inputFiles = inputFiles.clone();
    copy.errorHandling = errorHandling.clone();
    return copy;
  }
}

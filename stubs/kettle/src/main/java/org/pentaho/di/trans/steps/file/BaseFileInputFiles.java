// Stand-in for the host's file list of a file input step: per entry a name (file or folder), an
// include mask and an exclude mask (regular expressions), required and include-subfolders flags
// ("Y"/"N").
package org.pentaho.di.trans.steps.file;

public class BaseFileInputFiles implements Cloneable {

  public String[] fileName = new String[ 0 ];
  public String[] fileMask = new String[ 0 ];
  public String[] excludeFileMask = new String[ 0 ];
  public String[] fileRequired = new String[ 0 ];
  public String[] includeSubFolders = new String[ 0 ];

  public boolean[] includeSubFolderBoolean() {
    boolean[] result = new boolean[ fileName.length ];
    for ( int i = 0; i < result.length; i++ ) {
      result[ i ] = includeSubFolders != null && i < includeSubFolders.length
        && "Y".equalsIgnoreCase( includeSubFolders[ i ] );
    }
    return result;
  }

  @Override public BaseFileInputFiles clone() {
    BaseFileInputFiles copy = new BaseFileInputFiles();
    copy.fileName = fileName.clone();
    copy.fileMask = fileMask.clone();
    copy.excludeFileMask = excludeFileMask.clone();
    copy.fileRequired = fileRequired.clone();
    copy.includeSubFolders = includeSubFolders.clone();
    return copy;
  }
}

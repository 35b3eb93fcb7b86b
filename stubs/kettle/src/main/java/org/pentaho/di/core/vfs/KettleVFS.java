// Stand-in for the ETL host's file access layer: local paths and URLs (file:, jar:, http:).
package org.pentaho.di.core.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.pentaho.di.core.exception.KettleFileException;

/** Stand-in for the ETL host's file access layer: local paths and URLs (file:, jar:, http:). */
public class KettleVFS {

  /** True for a URL text such as "file:/x" or "jar:file:/x!/y", false for a local path. */
  public static boolean isUrl(String name) {
    int colon = name.indexOf(':');
    return colon > 1 && !name.startsWith("/");
  }

  public static InputStream getInputStream(String name) throws KettleFileException {
    try {
      return isUrl(name) ? new URL(name).openStream() : new FileInputStream(name);
    } catch (IOException e) {
      throw new KettleFileException("Unable to open " + name, e);
    }
  }

  /** Local path of a path or "file:" URL; other URLs stay as they are. */
  public static String getFilename(String name) {
    if (name.startsWith("file:")) {
      try {
        return new File(new URL(name).toURI()).getPath();
      } catch (Exception e) {
        return name.substring("file:".length());
      }
    }
    return name;
  }
}

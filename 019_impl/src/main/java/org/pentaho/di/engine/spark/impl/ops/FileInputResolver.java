/*
 * Turns the file entries of a file input step into a flat list of "scheme:path" strings naming
 * regular files. getFiles builds one resolver per configured entry after variable substitution.
 * Each resolver lazily opens a Hadoop file system for its path and lists that path, plus every
 * file below its subdirectories when subfolders are enabled. getFiles then drops directory entries
 * and applies the include and exclude masks. A missing path fails only for entries marked
 * required, and other I/O errors are rethrown unchecked.
 */
package org.pentaho.di.engine.spark.impl.ops;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.spark.api.java.JavaSparkContext;
import org.pentaho.di.core.variables.VariableSpace;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.trans.step.StepMeta;
import org.pentaho.di.trans.steps.file.BaseFileInputMeta;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileInputResolver {
  private static final Class<?> PKG = FileInputResolver.class;

  private static final Logger LOG = LoggerFactory.getLogger( FileInputResolver.class );

  private static final String FAILED_INIT_FILESYSTEM = "FileInputResolver.CouldntInitFilesystem";
  private static final String FILES_FOR_STEP_RESOLVE = "FileInputResolver.FilesForStepResolved";
  private static final String LIST_STATUS = "FileInputResolver.ListStatus";
  private static final String REQUIRED_FILE_NOT_FOUND = "FileInputResolver.RequiredFileNotFound";
  private static final String FAILED_GET_STATUS_FOR_PATH = "FileInputResolver.CouldNotGetStatusForPath";
  private static final String UNKNOWN = "FileInputResolver.Unknown";

  private static final String FILE = "file";
  private static final String STATUS_PATH_FORMAT = "%s:%s";
  private static final String DEFAULT_REGEX = ".*";

  private final String path;
  private final URI uri;
  private final String includeRegex;
  private final String excludeRegex;
  private final boolean required;
  private final boolean subdirs;
  private final boolean refersToDir;

  private final Supplier<FileSystem> fileSystemSupplier;

  private FileInputResolver( String path, String includeRegex, String excludeRegex, boolean required, boolean subdirs,
                            JavaSparkContext
                            context ) {
    this.path = path;
    this.uri = new Path( path ).toUri();
    // Masks are only applied when this is true, that is when subfolders are requested or either
    // mask is set. For example, path "/data" with no masks and subdirs false gives false, and
    // shouldInclude then keeps every listed file.
    this.refersToDir = subdirs || !Strings.isNullOrEmpty( includeRegex ) || !Strings.isNullOrEmpty( excludeRegex );
    // A null or empty include mask becomes ".*", so once masks are active a file is kept unless
    // the exclude mask matches it.
    this.includeRegex = Strings.isNullOrEmpty( includeRegex ) ? DEFAULT_REGEX : includeRegex;
    this.excludeRegex = excludeRegex;
    this.required = required;
    this.subdirs = subdirs;

    // Memoized so the file system is created on the first listStatus call and reused by later
    // calls on this resolver. A creation failure is logged and surfaces as a RuntimeException from
    // get().
    this.fileSystemSupplier = Suppliers.memoize( () -> {
      try {
        String scheme = uri.getScheme();
        // Only a missing or "file" scheme selects the local file system. Any other scheme gets the
        // file system matching the path's own scheme and authority.
        if ( scheme == null || scheme.equals( FILE ) ) {
          // Local input path
          return FileSystem.getLocal( context.hadoopConfiguration() );
        } else {
          // Assuming input path belongs to some remote hdfs file system.
          return FileSystem.get( uri, context.hadoopConfiguration() );
        }
      } catch ( IOException e ) {
        LOG.error(
          BaseMessages.getString( PKG, FAILED_INIT_FILESYSTEM, path ), e );
        throw new RuntimeException( e );
      }
    } );
  }

  /**
   * Using a {@link BaseFileInputMeta} compute the final fully qualified paths for an input step.
   *
   * @param space variables used to resolve the configured paths and masks
   * @param fileMeta meta for file input
   * @param context spark context for resources
   * @return String paths for input
   */
  static List<String> getFiles( VariableSpace space, BaseFileInputMeta fileMeta, JavaSparkContext context ) {
    Preconditions.checkNotNull( space );
    Preconditions.checkNotNull( fileMeta );
    Preconditions.checkNotNull( context );

    List<FileInputResolver> files = getFileInputResolvers( space, fileMeta, context );

    // Each resolver's listing is flattened into one list in configuration order. Top-level
    // directories are dropped here, so their files appear only through the subfolder expansion in
    // listStatus.
    List<String> resultingFileList = files.stream()
      .flatMap( input -> input.listStatus().stream()
        .filter( status -> !status.isDirectory() )
        .filter( input::shouldInclude )
        .map( input::statusPath ) )
      .collect( Collectors.toList() );

    LOG.info(
      BaseMessages.getString( PKG, FILES_FOR_STEP_RESOLVE, getStepName(fileMeta), Arrays.toString( resultingFileList.toArray() ) ) );
    return resultingFileList;
  }

  private static String getStepName( BaseFileInputMeta fileMeta ) {
    StepMeta parentStepMeta = fileMeta.getParentStepMeta();
    return parentStepMeta != null ? parentStepMeta.getName() : BaseMessages.getString(
      PKG, UNKNOWN );
  }

  // List of inputs resolved from step config variables.
  private static List<FileInputResolver> getFileInputResolvers( VariableSpace space, BaseFileInputMeta fileMeta,
                                                                JavaSparkContext context ) {
    // The configuration arrays are read in parallel by index, so each of them must be at least as
    // long as fileName. Only the exact value "Y" marks an entry as required.
    return IntStream.range( 0, fileMeta.inputFiles.fileName.length )
      .mapToObj( i -> new FileInputResolver( space.environmentSubstitute( fileMeta.inputFiles.fileName[ i ] ),
        space.environmentSubstitute( fileMeta.inputFiles.fileMask[ i ] ),
        space.environmentSubstitute( fileMeta.inputFiles.excludeFileMask[ i ] ),
        "Y".equals( fileMeta.inputFiles.fileRequired[ i ] ),
        fileMeta.inputFiles.includeSubFolderBoolean()[ i ],
        context ) ).collect( Collectors.toList() );
  }

  private String statusPath( FileStatus status ) {
    URI uri = status.getPath().toUri();
    return String.format( STATUS_PATH_FORMAT, uri.getScheme(), uri.getSchemeSpecificPart() );
  }

  private boolean shouldInclude( FileStatus status ) {
    // Both masks must match the whole file name, not the full path, because Pattern.matches needs
    // a complete match. With include ".*\.csv" and exclude "tmp.*", the file "a.csv" is kept and
    // "tmp1.csv" is rejected.
    boolean matchesInclude = !Strings.isNullOrEmpty( includeRegex ) && Pattern.matches( includeRegex,
      status.getPath().getName() );
    boolean matchesExclude = !Strings.isNullOrEmpty( excludeRegex ) && Pattern.matches( excludeRegex,
      status.getPath().getName() );
    // The && binds tighter than ||, so this reads as: no masks in force, or (included and not
    // excluded).
    return !refersToDir || matchesInclude && !matchesExclude;
  }

  private List<FileStatus> listStatus() {
    try {
      FileSystem fileSystem = fileSystemSupplier.get();
      LOG.debug( BaseMessages.getString( PKG, LIST_STATUS, uri.getPath() ) );
      // Only the path part of the URI is passed, because the scheme and authority already chose
      // the file system. Listing a plain file yields that file's own status.
      List<FileStatus> fileStatuses = Arrays.asList( fileSystem.listStatus( new Path( uri.getPath() ) ) );
      List<FileStatus> children = Collections.emptyList();
      // Only immediate subdirectories of the listed path are expanded, recursively, and their
      // files are appended after the top-level entries.
      if ( subdirs ) {
        children = fileStatuses.stream().filter( FileStatus::isDirectory )
          .flatMap( file -> recurseDirs( fileSystem, file ).stream() )
          .collect( Collectors.toList() );
      }

      return ImmutableList.<FileStatus>builder().addAll( fileStatuses ).addAll( children ).build();

    } catch ( FileNotFoundException fnf ) {
      // A missing path fails the whole resolution only when the entry is required. Otherwise it
      // simply contributes no files.
      if ( required ) {
        throw new RuntimeException( BaseMessages.getString( PKG, REQUIRED_FILE_NOT_FOUND ), fnf );
      } else {
        return Collections.emptyList();
      }
    } catch ( IOException e ) {
      LOG.error( BaseMessages.getString( PKG, FAILED_GET_STATUS_FOR_PATH, uri.getPath() ), e );
      throw new RuntimeException( e );
    }
  }

  /**
   * Returns only regular files. Anything that is not a file is listed and each child expanded
   * depth-first, so an empty directory contributes nothing.
   */
  private List<FileStatus> recurseDirs( FileSystem fileSystem, FileStatus file ) {
    if ( file.isFile() ) {
      return Collections.singletonList( file );
    }
    try {
      return Arrays.stream( fileSystem.listStatus( file.getPath() ) )
        .flatMap( dir -> recurseDirs( fileSystem, dir ).stream() )
        .collect( Collectors.toList() );
    } catch ( IOException e ) {
      // Unlike listStatus, a failure here is rethrown without logging, and a missing subdirectory
      // is not treated as optional.
      throw new RuntimeException( e );
    }
  }
}

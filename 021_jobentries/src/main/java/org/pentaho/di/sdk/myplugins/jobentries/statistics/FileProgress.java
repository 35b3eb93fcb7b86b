/*
 * Holds a list of FileProgress objects of its own type, starting empty.
 */
package org.pentaho.di.sdk.myplugins.jobentries.statistics;

import java.util.ArrayList;

/**
 * 文件进度
 */
public class FileProgress {
	private ArrayList<FileProgress> phases = new ArrayList<FileProgress>();
}

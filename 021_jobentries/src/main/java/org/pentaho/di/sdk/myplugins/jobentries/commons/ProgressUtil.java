/*
 * Adds to a Progress the count and byte total of those FileInfo entries whose type is 0.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.Progress;

public class ProgressUtil {

    /**
     * Accumulates rather than resets, so calling twice with the same list doubles the totals, and
     * a null or empty list leaves progress untouched. Example: two type-0 entries of 100 and 50
     * bytes plus one other entry add 2 to the count and 150 to the bytes.
     */
    public static void getProgressByFileList(List<FileInfo> fileList, Progress progress) {
        if (CollectionUtils.isNotEmpty(fileList)) {
            fileList.stream().forEach(fileInfo -> {
                if (0 == fileInfo.getType()) {
                    progress.setTotalCount(progress.getTotalCount() + 1);
                    progress.setTotalBytes(progress.getTotalBytes() + fileInfo.getSize());
                }
            });
        }
    }
}

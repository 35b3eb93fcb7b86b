/*
 * Holds a path and elapsed milliseconds; both fields start null.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ResultFileInfo {
    private String path;

    private Long elapsedTimeMillis;
}

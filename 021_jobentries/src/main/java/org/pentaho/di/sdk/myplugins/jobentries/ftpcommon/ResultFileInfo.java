/*
 * Carries a result path and its elapsed time in milliseconds, with Lombok accessors.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class ResultFileInfo {
	private String path;
	private Long elapsedTimeMillis;
}

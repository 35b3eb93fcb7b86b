/*
 * Holds the FTP upload entry's parameters, adding the client mode and control encoding as text to
 * the shared upload fields.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpputplus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryUploadParams;

@Getter
@Setter
@ToString(callSuper = true)
public class JobEntryFtpPutPlusParamsDO extends JobEntryUploadParams {
    private String ftpClientMode;
    private String controlEncoding;
}

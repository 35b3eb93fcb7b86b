/*
 * Holds the FTP download parameters. It adds client mode, wildcard, binary-mode flag and control
 * encoding to the common download parameters. execute fills it through its setters by parsing the
 * job entry's JSON configuration.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpplus;

import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryDownloadParams;

/**
 * Boolean binaryMode can be null when the JSON omits it.
 */
public class JobEntryFtpPlusParamsDO extends JobEntryDownloadParams {

    /**
     * 选择哪种FTP客户端模式
     */
    private String ftpClientMode;

    /**
     * Wildcard or filemask
     */
    private String wildcard;

    /**
     * Binary mode flag
     */
    private Boolean binaryMode;

    /**
     * Control encoding
     */
    private String controlEncoding;

    public String getFtpClientMode() {
        return ftpClientMode;
    }

    public String getWildcard() {
        return wildcard;
    }

    public Boolean getBinaryMode() {
        return binaryMode;
    }

    public String getControlEncoding() {
        return controlEncoding;
    }

    public void setFtpClientMode(String ftpClientMode) {
        this.ftpClientMode = ftpClientMode;
    }

    public void setWildcard(String wildcard) {
        this.wildcard = wildcard;
    }

    public void setBinaryMode(Boolean binaryMode) {
        this.binaryMode = binaryMode;
    }

    public void setControlEncoding(String controlEncoding) {
        this.controlEncoding = controlEncoding;
    }

    @Override
    public String toString() {
        // Includes the parent's toString so that inherited parameters show in logs, in the same
        // Name(super=..., field=...) form Lombok produces.
        return "JobEntryFtpPlusParamsDO(super=" + super.toString() + ", ftpClientMode=" + this.getFtpClientMode() 
                + ", wildcard=" + this.getWildcard() + ", binaryMode=" + this.getBinaryMode() 
                + ", controlEncoding=" + this.getControlEncoding() + ")";
    }
}

/*
 * Carries the settings for an upload job entry as a mutable bean: server name and port,
 * credentials, remote and local directories, the FileInfo entries to transfer, and a conflict
 * policy code. Values are stored as given and read back unchanged, with no validation.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import java.util.List;

import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;

public class JobEntryUploadParams {

    private String serverName;

    /**
     * This field is named serverPort here but port in JobEntryDownloadParams, and both are
     * Strings, so code that copies between the two classes must map the names by hand.
     */
    private String serverPort;

    private String userName;

    private String password;

    private String remoteDirectory;

    private String localDirectory;

    /**
     * Held by reference: the list passed to setFtpFileList is the same one getFtpFileList returns.
     */
    private List<FileInfo> ftpFileList;

    private Integer conflictType;

    public JobEntryUploadParams() {
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getServerPort() {
        return this.serverPort;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getRemoteDirectory() {
        return this.remoteDirectory;
    }

    public String getLocalDirectory() {
        return this.localDirectory;
    }

    public List<FileInfo> getFtpFileList() {
        return this.ftpFileList;
    }

    public Integer getConflictType() {
        return this.conflictType;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public void setServerPort(final String serverPort) {
        this.serverPort = serverPort;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setRemoteDirectory(final String remoteDirectory) {
        this.remoteDirectory = remoteDirectory;
    }

    public void setLocalDirectory(final String localDirectory) {
        this.localDirectory = localDirectory;
    }

    public void setFtpFileList(final List<FileInfo> ftpFileList) {
        this.ftpFileList = ftpFileList;
    }

    public void setConflictType(final Integer conflictType) {
        this.conflictType = conflictType;
    }

    /**
     * Prints every field in declaration order, with the password masked, including the full file list.
     */
    public String toString() {
        // A null password prints as the word null and any other value as six asterisks, so the
        // output shows only whether a password was set, not its length.
        return "JobEntryUploadParams(serverName=" + this.getServerName() + ", serverPort=" + this.getServerPort() + ", userName=" + this.getUserName() + ", password=" + (this.getPassword() == null ? null : "******") + ", remoteDirectory=" + this.getRemoteDirectory() + ", localDirectory=" + this.getLocalDirectory() + ", ftpFileList=" + this.getFtpFileList() + ", conflictType=" + this.getConflictType() + ")";
    }
}

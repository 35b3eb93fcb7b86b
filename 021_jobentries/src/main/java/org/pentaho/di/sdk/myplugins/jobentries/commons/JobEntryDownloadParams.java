/*
 * Holds, as a mutable bean, the settings a download job entry needs: server connection details,
 * source and target directories, the files to fetch with their FileInfo metadata, and a conflict
 * policy code. It also carries keyword, suffix-blacklist and virus-check switches, a result path,
 * ids and a multi-thread flag. Callers fill it through the setters and read it back through the
 * getters. No method validates or derives anything, so each field holds exactly what was last set.
 * Every field is a String, List or boxed type and starts as null, so an unset value stays distinct
 * from false or zero.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import java.util.List;

import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;

public class JobEntryDownloadParams {

    private String serverName;

    /**
     * The port is kept as a String, so no numeric range check happens here; any parsing is left to
     * whoever reads it.
     */
    private String port;

    private String userName;

    private String password;

    private String sourceDirectory;

    private String targetDirectory;

    /**
     * Stored by reference: setFileInfoList keeps the caller's list and getFileInfoList hands back
     * that same list, so changes made through either side are seen by both.
     */
    private List<FileInfo> fileInfoList;

    /**
     * conflictType, keywordId, filterAction and jobId are Integer codes whose meanings this class
     * does not fix; null means not set.
     */
    private Integer conflictType;

    /**
     * The Boolean flags start as null. Using one directly in an if or with ! unboxes it and throws
     * NullPointerException when it was never set, so compare with Boolean.TRUE or set every flag
     * first.
     */
    private Boolean keySwitch;

    private String keywordAbsDirectory;

    private Boolean isMonitor;

    private Boolean isOutputFile;

    /**
     * strategyId is a Long and jobId an Integer, the same types FileDownloadResult uses, so both
     * ids can be copied across without conversion.
     */
    private Long strategyId;

    private Integer keywordId;

    private Integer filterAction;

    private Integer jobId;

    private String resultPath;

    private Boolean suffixBlackStatus;

    /**
     * Like fileInfoList, the blacklist is kept as the caller's own List instance rather than a
     * copy.
     */
    private List<String> suffixBlackList;

    private Boolean virusDetectionStatus;

    private String virusDetectionUrl;

    private String httpToken;

    private Boolean multiThreadDownload;

    public JobEntryDownloadParams() {
    }

    public String getServerName() {
        return this.serverName;
    }

    public String getPort() {
        return this.port;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getPassword() {
        return this.password;
    }

    public String getSourceDirectory() {
        return this.sourceDirectory;
    }

    public String getTargetDirectory() {
        return this.targetDirectory;
    }

    public List<FileInfo> getFileInfoList() {
        return this.fileInfoList;
    }

    public Integer getConflictType() {
        return this.conflictType;
    }

    public Boolean getKeySwitch() {
        return this.keySwitch;
    }

    public String getKeywordAbsDirectory() {
        return this.keywordAbsDirectory;
    }

    /**
     * The getter keeps the is prefix, so bean introspection sees a property named isMonitor rather
     * than monitor; getIsOutputFile follows the same pattern.
     */
    public Boolean getIsMonitor() {
        return this.isMonitor;
    }

    public Boolean getIsOutputFile() {
        return this.isOutputFile;
    }

    public Long getStrategyId() {
        return this.strategyId;
    }

    public Integer getKeywordId() {
        return this.keywordId;
    }

    public Integer getFilterAction() {
        return this.filterAction;
    }

    public Integer getJobId() {
        return this.jobId;
    }

    public String getResultPath() {
        return this.resultPath;
    }

    public Boolean getSuffixBlackStatus() {
        return this.suffixBlackStatus;
    }

    public List<String> getSuffixBlackList() {
        return this.suffixBlackList;
    }

    public Boolean getVirusDetectionStatus() {
        return this.virusDetectionStatus;
    }

    public String getVirusDetectionUrl() {
        return this.virusDetectionUrl;
    }

    public String getHttpToken() {
        return this.httpToken;
    }

    public Boolean getMultiThreadDownload() {
        return this.multiThreadDownload;
    }

    public void setServerName(final String serverName) {
        this.serverName = serverName;
    }

    public void setPort(final String port) {
        this.port = port;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public void setSourceDirectory(final String sourceDirectory) {
        this.sourceDirectory = sourceDirectory;
    }

    public void setTargetDirectory(final String targetDirectory) {
        this.targetDirectory = targetDirectory;
    }

    public void setFileInfoList(final List<FileInfo> fileInfoList) {
        this.fileInfoList = fileInfoList;
    }

    public void setConflictType(final Integer conflictType) {
        this.conflictType = conflictType;
    }

    public void setKeySwitch(final Boolean keySwitch) {
        this.keySwitch = keySwitch;
    }

    public void setKeywordAbsDirectory(final String keywordAbsDirectory) {
        this.keywordAbsDirectory = keywordAbsDirectory;
    }

    public void setIsMonitor(final Boolean isMonitor) {
        this.isMonitor = isMonitor;
    }

    public void setIsOutputFile(final Boolean isOutputFile) {
        this.isOutputFile = isOutputFile;
    }

    public void setStrategyId(final Long strategyId) {
        this.strategyId = strategyId;
    }

    public void setKeywordId(final Integer keywordId) {
        this.keywordId = keywordId;
    }

    public void setFilterAction(final Integer filterAction) {
        this.filterAction = filterAction;
    }

    public void setJobId(final Integer jobId) {
        this.jobId = jobId;
    }

    public void setResultPath(final String resultPath) {
        this.resultPath = resultPath;
    }

    public void setSuffixBlackStatus(final Boolean suffixBlackStatus) {
        this.suffixBlackStatus = suffixBlackStatus;
    }

    public void setSuffixBlackList(final List<String> suffixBlackList) {
        this.suffixBlackList = suffixBlackList;
    }

    public void setVirusDetectionStatus(final Boolean virusDetectionStatus) {
        this.virusDetectionStatus = virusDetectionStatus;
    }

    public void setVirusDetectionUrl(final String virusDetectionUrl) {
        this.virusDetectionUrl = virusDetectionUrl;
    }

    public void setHttpToken(final String httpToken) {
        this.httpToken = httpToken;
    }

    public void setMultiThreadDownload(final Boolean multiThreadDownload) {
        this.multiThreadDownload = multiThreadDownload;
    }

    /**
     * Builds the text from the getters in field declaration order. List fields print through
     * List.toString, so each FileInfo in fileInfoList expands to its full toString and the output
     * grows with the length of the list.
     */
    public String toString() {
        return "JobEntryDownloadParams(serverName=" + this.getServerName() + ", port=" + this.getPort() + ", userName=" + this.getUserName() + ", password=" + this.getPassword() + ", sourceDirectory=" + this.getSourceDirectory() + ", targetDirectory=" + this.getTargetDirectory() + ", fileInfoList=" + this.getFileInfoList() + ", conflictType=" + this.getConflictType() + ", keySwitch=" + this.getKeySwitch() + ", keywordAbsDirectory=" + this.getKeywordAbsDirectory() + ", isMonitor=" + this.getIsMonitor() + ", isOutputFile=" + this.getIsOutputFile() + ", strategyId=" + this.getStrategyId() + ", keywordId=" + this.getKeywordId() + ", filterAction=" + this.getFilterAction() + ", jobId=" + this.getJobId() + ", resultPath=" + this.getResultPath() + ", suffixBlackStatus=" + this.getSuffixBlackStatus() + ", suffixBlackList=" + this.getSuffixBlackList() + ", virusDetectionStatus=" + this.getVirusDetectionStatus() + ", virusDetectionUrl=" + this.getVirusDetectionUrl() + ", httpToken=" + this.getHttpToken() + ", multiThreadDownload=" + this.getMultiThreadDownload() + ")";
    }
}

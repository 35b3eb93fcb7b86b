/*
 * Collects the outcome of a download: the strategy and job ids, a String-keyed map of
 * ResultFileInfo records, and the list of downloaded FileInfo entries. Both collections start out
 * empty, so the getters return usable containers on a fresh instance.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载结果
 */
public class FileDownloadResult {

    /**
     * 策略id
     */
    private Long strategyId;

    private Integer jobId;

    /**
     * 行为日志
     */
    private Map<String, ResultFileInfo> resultFiles = new ConcurrentHashMap<>();

    /**
     * 下载的文件
     */
    private List<FileInfo> listFileInfo = new ArrayList<FileInfo>();

    public FileDownloadResult() {
    }

    public Long getStrategyId() {
        return this.strategyId;
    }

    public Integer getJobId() {
        return this.jobId;
    }

    /**
     * Returns the live map. The default ConcurrentHashMap lets several threads put results at
     * once, and it rejects null keys and null values with NullPointerException.
     */
    public Map<String, ResultFileInfo> getResultFiles() {
        return this.resultFiles;
    }

    public List<FileInfo> getListFileInfo() {
        return this.listFileInfo;
    }

    public void setStrategyId(final Long strategyId) {
        this.strategyId = strategyId;
    }

    public void setJobId(final Integer jobId) {
        this.jobId = jobId;
    }

    /**
     * Replaces the map outright, dropping anything added to the old one. A map passed in here
     * keeps its own thread-safety properties, whatever they are.
     */
    public void setResultFiles(final Map<String, ResultFileInfo> resultFiles) {
        this.resultFiles = resultFiles;
    }

    /**
     * Replaces the list outright, so entries added through an earlier getListFileInfo reference no
     * longer belong to this result.
     */
    public void setListFileInfo(final List<FileInfo> listFileInfo) {
        this.listFileInfo = listFileInfo;
    }

    public String toString() {
        return "FileDownloadResult(strategyId=" + this.getStrategyId() + ", jobId=" + this.getJobId() + ", resultFiles=" + this.getResultFiles() + ", listFileInfo=" + this.getListFileInfo() + ")";
    }
}

/*
 * Mutable bean holding a download job entry's settings, with getters, setters and toString
 * generated by Lombok.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;

@Getter
@Setter
@ToString
public class JobEntryDownloadParams {

    /**
     * Server, port and credentials are plain strings with no checks here, so the port is kept as
     * text.
     */
    private String serverName;

    private String port;

    private String userName;

    private String password;

    private String sourceDirectory;

    private String targetDirectory;
    /**
     * fileInfoList 文件列表
     */
    private List<FileInfo> fileInfoList;

    /**
     * conflictType 文件重名处理策略
     */
    private Integer conflictType;
    /**
     * keySwitch 关键词开关
     */
    private Boolean keySwitch;
    /**
     * keywordAbsDirectory 关键词文件绝对路径
     */
    private String keywordAbsDirectory;
    /**
     * 是否是重点监控
     */
    private Boolean isMonitor;
    /**
     * 是否导出文件
     */
    private Boolean isOutputFile;
    /**
     * 策略id
     */
    private Long strategyId;
    /**
     * 关键词id
     */
    private Integer keywordId;
    /**
     * 过滤动作
     */
    private Integer filterAction;
    /**
     * 作业id
     */
    private Integer jobId;

    private String resultPath;

    /**
     * 是否开启文件后缀名黑名单
     */
    private Boolean suffixBlackStatus;

    /**
     * 黑名单列表
     */
    private List<String> suffixBlackList;

    /**
     * 是否开启病毒检测功能
     */
    private Boolean virusDetectionStatus;

    /**
     * 病毒检测接口地址
     */
    private String virusDetectionUrl;

    /**
     * 病毒检测接口token
     */
    private String httpToken;

    /**
     * 是否多线程下载
     */
    private Boolean multiThreadDownload;
}

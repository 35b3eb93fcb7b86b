/*
 * Uploads or deletes on a remote target the files that an earlier download step recorded, leaving
 * the connection-specific existence check, output stream and delete to subclasses. The settings
 * live as a JSON string in the job XML under configInfo, which loadXML parses into a params
 * object. paramsCheck validates that object and copies the file list out of the parent job's
 * "downloadResult" extension data. For each file, uploadFile calls storeSingleFile, which picks
 * upload, conflict handling or delete by the file's increment type; storeFile copies the bytes.
 * Every step updates one shared Progress, which printUploadProcess and checkFail then log.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleXMLException;
import org.pentaho.di.core.xml.XMLHandler;
import org.pentaho.di.i18n.BaseMessages;
import org.pentaho.di.job.entry.JobEntryBase;
import org.pentaho.di.job.entry.JobEntryInterface;
import org.pentaho.di.repository.Repository;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileDownloadResult;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.Progress;
import org.pentaho.di.sdk.myplugins.jobentries.smbcommon.SmbUtil;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

public abstract class AbstractFileUploadCommonJobEntry extends JobEntryBase implements Cloneable, JobEntryInterface {

    /**
     * JSON settings that getXML writes out and loadXML reads back; until a load happens it is the
     * empty JSON object.
     */
    protected String configInfo = "{}";

    private static Class<?> PKG = AbstractFileUploadCommonJobEntry.class; // for i18n

    protected Result result;

    /**
     * Parsed form of configInfo, null until loadXML succeeds or the setter is called; paramsCheck
     * treats null as a failed check.
     */
    protected JobEntryUploadParams jobEntryUploadParams;

    /**
     * Timestamp added on rename conflicts, 17 digits from year to millisecond, so "report.csv"
     * becomes "report_<17 digits>.csv".
     */
    protected static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");

    /**
     * Counts, byte totals, speed and ignore/rename/fail lists for the whole run, shared by the
     * counting, upload, store and print methods; nothing here resets it between files.
     */
    protected Progress progress = new Progress();

    /**
     * loadXML parses configInfo into this type, so a subclass can override it to get a richer
     * params subtype.
     */
    protected Class<? extends JobEntryUploadParams> getConfigClass() {
        return JobEntryUploadParams.class;
    }

    public String getXML() {
        StringBuffer retval = new StringBuffer();

        retval.append(super.getXML());
        // configInfo is stored as a single tag value so loadXML can read the same JSON back
        // unchanged.
        retval.append("      ").append(XMLHandler.addTagValue("configInfo", configInfo));

        return retval.toString();
    }

    public void loadXML(Node entryNode, List<DatabaseMeta> databases, List<SlaveServer> slaveServers,
            Repository rep, IMetaStore metaStore) throws KettleXMLException {
        try {
            // Base fields are read first. Any failure, including a JSON parse error, is logged and
            // rethrown as KettleXMLException, so the job entry does not load half-configured.
            super.loadXML(entryNode, databases, slaveServers);

            configInfo = XMLHandler.getTagValue(entryNode, "configInfo");
            jobEntryUploadParams = JSON.parseObject(configInfo, getConfigClass());
        } catch (Exception e) {
            logError("上传插件配置信息解析失败");
            throw new KettleXMLException(BaseMessages.getString(PKG, "JobEntryKettleUtil.UnableToLoadFromXml"), e);
        }
    }

    /**
     * Returns false rather than throwing when the params are null, a required field is blank, or
     * the download result is missing or empty. On success it replaces ftpFileList with the
     * download step's list, so it must run before getProgressByFileList, uploadFile and checkFail.
     */
    protected boolean paramsCheck() {
        // 参数检查
        if (jobEntryUploadParams == null) {
            logError("参数为空");
            return false;
        }
        // 通用参数检查
        if (!commonParamsCheck()) {
            return false;
        }
        // 当待上传列表为空，则无需后续的代码
        try {
            // If the "downloadResult" entry is absent, res is null and the getListFileInfo call
            // throws. A value of another type fails the cast. Both are caught below and treated as
            // an empty list.
            FileDownloadResult res =
                (FileDownloadResult)parentJob.getExtensionDataMap().get("downloadResult");
            if (CollectionUtils.isEmpty(res.getListFileInfo())) {
                logBasic("待上传列表为空");
                return false;
            }
            jobEntryUploadParams.setFtpFileList(res.getListFileInfo());
        } catch (Exception e) {
            logError("上传插件参数异常，待上传列表为空");
            return false;
        }

        return true;
    }

    /**
     * 通用参数检查
     */
    private boolean commonParamsCheck() {
        try {
            // Each checkArgument throws IllegalArgumentException carrying its message. Only the
            // first blank field is reported, and whitespace-only values count as blank.
            Preconditions.checkArgument(StringUtils.isNotBlank(jobEntryUploadParams.getLocalDirectory()),
                "本地目录不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(jobEntryUploadParams.getRemoteDirectory()),
                "目标目录不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(jobEntryUploadParams.getServerName()),
                "服务名/IP不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(jobEntryUploadParams.getServerPort()), "端口不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(jobEntryUploadParams.getUserName()), "用户名不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(jobEntryUploadParams.getPassword()), "密码不能为空");
        } catch (Exception e) {
            logError("配置文件参数异常，原因：" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Logs every type-0 entry of ftpFileList as failed with status 2, with fixed zero counts, and
     * leaves progress untouched. It calls size() on ftpFileList, so that list must be non-null.
     */
    protected void checkFail() {
        List<Progress.FileItem> failList =
            Lists.newArrayListWithCapacity(jobEntryUploadParams.getFtpFileList().size());
        jobEntryUploadParams.getFtpFileList().forEach(item -> {
            if (item.getType() == 0) {
                failList.add(new Progress.FileItem(item.getName(), "upload file failed",
                    item.getRelativePath(), item.getSize(), item.getTime(), 2, item.getIncrementType()));
            }
        });
        StringBuffer message =
            new StringBuffer("totalCount: 0, successCount: 0, totalBytes: 0, successBytes: 0");
        message.append(", failList: ").append(JSON.toJSONString(failList));
        logBasic(message.toString());
        logBasic("结束");
    }

    /**
     * Adds one to the count and the file size to the bytes for each type-0 entry, so a 100-byte
     * and a 50-byte type-0 file give totalCount 2 and totalBytes 150. Totals are added, not set,
     * so calling this twice doubles them.
     */
    protected void getProgressByFileList() {
        // 获取待上传文件的数量、大小
        if (CollectionUtils.isNotEmpty(jobEntryUploadParams.getFtpFileList())) {
            jobEntryUploadParams.getFtpFileList().stream().forEach(fileInfo -> {
                if (0 == fileInfo.getType()) {
                    progress.setTotalCount(progress.getTotalCount() + 1);
                    progress.setTotalBytes(progress.getTotalBytes() + fileInfo.getSize());
                }
            });
        }
    }

    /**
     * 执行上传操作，并记录进度
     */
    protected boolean uploadFile(Object conn, File localFile, FileInfo fileInfo,
            JobEntryUploadParams params) {
        // 执行存储文件操作
        boolean flag = storeSingleFile(conn, localFile, fileInfo, params);
        // successBytes has already been raised by storeFile or storeSingleFile, so only the count
        // changes here. A failure adds the local file name to failList with status 2.
        if (flag) {
            progress.setSuccessCount(progress.getSuccessCount() + 1);
            logBasic("[upload monitor]:" + JSON.toJSONString(
                progress.extractUploadMonitorInfoContainsCount()));
            logDebug(String.format(
                "upload file success, totalCount: %d, successCount: %d, totalBytes: %d, successBytes: %d",
                progress.getTotalCount(), progress.getSuccessCount(), progress.getTotalBytes(),
                progress.getSuccessBytes()));
        } else {
            progress.setFailCount(progress.getFailCount() + 1);
            progress.getFailList()
                .add(new Progress.FileItem(localFile.getName(), "upload file failed",
                    fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 2,
                    fileInfo.getIncrementType()));
        }
        return flag;
    }

    /**
     * 存储或删除单个文件
     */
    private boolean storeSingleFile(Object conn, File uploadFile, FileInfo fileInfo,
            JobEntryUploadParams params) {
        // Remote existence is checked by the local file name for every type. Types 1 and 3 upload,
        // type 2 deletes, and any other type does nothing and returns true. An exception anywhere,
        // including a null conflictType, turns into false.
        boolean flag = true;
        try {
            boolean fileExist = checkFileExist(conn, uploadFile.getName());
            if (1 == fileInfo.getIncrementType() || 3 == fileInfo.getIncrementType()) {
                // 执行上传操作
                if (!uploadFile.exists()) {
                    logError("本地待上传文件不存在，路径：" + fileInfo.getRelativePath());
                    return false;
                }
                if (!fileExist) {
                    // 目标文件不存在
                    flag = storeFile(conn, uploadFile, uploadFile.getName(), null);
                    if (flag) {
                        logDebug("upload file success, path: " + fileInfo.getRelativePath());
                    } else {
                        logError("上传文件失败，路径：" + fileInfo.getRelativePath() + "，" + "请先检查当前用户在此目录下是否具有写权限");
                    }
                } else {
                    // 目标文件存在，根据冲突策略处理：104001 覆盖，104002 忽略，104003 重命名
                    if (104001 == jobEntryUploadParams.getConflictType().intValue()
                        || 104003 == jobEntryUploadParams.getConflictType().intValue()) {
                        String fileName = uploadFile.getName();
                        if (104003 == jobEntryUploadParams.getConflictType().intValue()) {
                            String date = FORMATTER.format(LocalDateTime.now());
                            // The timestamp goes before the last dot, so "data.tar.gz" becomes
                            // "data.tar_<ts>.gz" and "README" becomes "README_<ts>".
                            int index = fileName.lastIndexOf(".");
                            if (index > -1) {
                                fileName = fileName.substring(0, index).concat("_").concat(date)
                                    .concat(fileName.substring(index));
                            } else {
                                fileName = fileName.concat("_").concat(date);
                            }
                            // 重连复位
                            isReconnection(conn, fileName);
                        }
                        // Non-null params make storeFile write to fileName in the folder of the
                        // SMB conn instead of getOutPutStream.
                        flag = storeFile(conn, uploadFile, fileName, params);
                        if (flag) {
                            logDebug("upload file success, path: " + fileInfo.getRelativePath());
                        } else {
                            logError("上传文件失败，路径：" + fileInfo.getRelativePath() + "，"
                                + "请先检查当前用户在此目录下对该文件是否具有写权限");
                        }
                        if (104003 == jobEntryUploadParams.getConflictType().intValue()) {
                            // The rename is recorded whether or not the write succeeded.
                            progress.getRenameList().add(new Progress.FileItem(fileInfo.getRelativePath(), "文件已存在"));
                        }
                    } else if (104002 == jobEntryUploadParams.getConflictType().intValue()) {
                        // 忽略
                        // 记录成功大小
                        progress.setSuccessBytes(progress.getSuccessBytes() + fileInfo.getSize());
                        progress.getIgnoreList()
                            .add(new Progress.FileItem(fileInfo.getRelativePath(), "文件已存在"));
                    }
                }
            } else if (2 == fileInfo.getIncrementType()) {
                // 删除
                if (!fileExist) {
                    // 目标文件不存在，无需进行后续操作
                    progress.setSuccessBytes(progress.getSuccessBytes() + fileInfo.getSize());
                } else {
                    flag = deleteFile(conn, uploadFile.getName());
                    if (!flag) {
                        logError("上传文件失败，路径：" + fileInfo.getRelativePath() + "，"
                            + "请先检查当前用户在此目录下是否具有写权限");
                    } else {
                        progress.setSuccessBytes(progress.getSuccessBytes() + fileInfo.getSize());
                        logDebug("delete file success, path: " + fileInfo.getRelativePath());
                    }
                }
            }
        } catch (Exception e) {
            logError("上传文件出现异常，路径：" + fileInfo.getRelativePath() + "，原因：" + e.getMessage());
            flag = false;
        }
        return flag;
    }

    protected abstract boolean checkFileExist(Object conn, String fileName) throws Exception;

    /**
     * Hook called before a renamed store; the default does nothing and returns the same
     * connection.
     */
    protected Object isReconnection(Object conn, String fileName) throws Exception {
        return conn;
    }

    /**
     * 存储或修改文件
     */
    private boolean storeFile(Object conn, File uploadFile, String fileName,
            JobEntryUploadParams params) throws IOException {
        // Null params means the subclass stream; otherwise an SMB stream to fileName in conn's
        // own folder, so overwrite and rename stay beside the existing file.
        FileInputStream input = null;
        OutputStream output = null;
        SmbFile smbFile = null;
        try {
            // Any exception in opening or copying returns false after printing its stack trace.
            // Bytes already added to successBytes stay counted, so a partial file still inflates
            // the total.
            input = new FileInputStream(uploadFile);
            if (params == null) {
                output = getOutPutStream(conn, fileName);
            } else {
                smbFile = new SmbFile(((SmbFile) conn).getParent() + fileName, ((SmbFile) conn).getContext());
                output = new SmbFileOutputStream(smbFile);
            }
            long localSize = 0;
            final long startTime = System.nanoTime();
            int count;
            // Copies in 1 MiB chunks. After each chunk, speed is bytes so far divided by elapsed
            // seconds, so 2 MiB (2097152 bytes) after 0.5 s gives 4194304 bytes/s, and a monitor
            // line is logged.
            byte[] bytes = new byte[1024 * 1024];
            while ((count = input.read(bytes)) != -1) {
                output.write(bytes, 0, count);
                // 更新进度
                localSize += count;
                progress.setSuccessBytes(progress.getSuccessBytes() + count);
                final long elapsedTimeNs = System.nanoTime() - startTime;
                double sec = (elapsedTimeNs / 1000000000.0);
                progress.setSpeed(localSize / sec);
                logBasic(
                    "[upload monitor]:" + JSON.toJSONString(progress.extractUploadMonitorInfo()));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Each close has its own try so a failure closing the input does not skip closing the
            // output.
            try {
                if (null != input) {
                    input.close();
                }
            } catch (IOException e) {
            }
            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
            }
            if (null != smbFile) {
                smbFile.close();
            }

            // Runs after every attempt, success or failure, once the streams are closed. An
            // IOException from it fails the file in storeSingleFile.
            afterUploadHandle(conn);
        }
    }

    /**
     * No-op hook run after each storeFile attempt; subclasses can override it to do per-file
     * cleanup on the connection.
     */
    protected void afterUploadHandle(Object conn) throws IOException {

    }

    /**
     * 获取文件输出流
     */
    protected abstract OutputStream getOutPutStream(Object conn, String fileName) throws IOException;

    /**
     * 删除文件
     */
    protected abstract boolean deleteFile(Object conn, String fileName) throws Exception;

    /**
     * Logs the current monitor state and the totals, appending the ignore, rename, fail and
     * success lists only when they are non-empty.
     */
    protected void printUploadProcess() {
        logBasic("[upload monitor]:" + JSON.toJSONString(progress.extractUploadMonitorInfo()));
        StringBuffer message = new StringBuffer(String.format(
            "totalCount: %d, successCount: %d, totalBytes: %d, successBytes: %d",
            progress.getTotalCount(), progress.getSuccessCount(), progress.getTotalBytes(),
            progress.getSuccessBytes()));
        if (!progress.getIgnoreList().isEmpty()) {
            message.append(", ignoreList: ").append(JSON.toJSONString(progress.getIgnoreList()));
        }
        if (!progress.getRenameList().isEmpty()) {
            message.append(", renameList: ").append(JSON.toJSONString(progress.getRenameList()));
        }
        if (!progress.getFailList().isEmpty()) {
            message.append(", failList: ").append(JSON.toJSONString(progress.getFailList()));
        }
        if (!progress.getSuccessList().isEmpty()) {
            message.append(", successList: ").append(JSON.toJSONString(progress.getSuccessList()));
        }
        logBasic(message.toString());
    }

    public String getConfigInfo() {
        return configInfo;
    }

    public Result getResult() {
        return result;
    }

    public JobEntryUploadParams getJobEntryUploadParams() {
        return jobEntryUploadParams;
    }

    public Progress getProgress() {
        return progress;
    }

    public void setConfigInfo(String configInfo) {
        this.configInfo = configInfo;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setJobEntryUploadParams(JobEntryUploadParams jobEntryUploadParams) {
        this.jobEntryUploadParams = jobEntryUploadParams;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    public String toString() {
        return "AbstractFileUploadCommonJobEntry(configInfo=" + this.getConfigInfo() + ", result="
            + this.getResult() + ", jobEntryUploadParams=" + this.getJobEntryUploadParams()
            + ", progress=" + this.getProgress() + ")";
    }
}

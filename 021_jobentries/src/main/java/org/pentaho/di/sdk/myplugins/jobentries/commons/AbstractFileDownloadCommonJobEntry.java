/*
 * Provides the shared machinery for download job entries. The whole configuration is kept as one
 * JSON string in the job XML and parsed into JobEntryDownloadParams on load, and subclasses then
 * chain the per-file steps defined here. Delete and directory entries are applied locally first.
 * Downloads are copied through a 1 MB buffer that updates per-file, progress and shared counters.
 * Each finished file must pass a suffix check, an HTTP virus check and a keyword filter before it
 * joins the result list. For multithreaded runs, workers share LongAdder totals, a monitor logs
 * throughput until all futures finish, and resultCombine rebuilds progress from per-phase flags.
 * loadXML must run before any method that reads jobEntryDownloadParams.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.http.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.ralvalor.iss.KeyWordFilterResultEnum;
import com.ralvalor.iss.KeyWordsFilterTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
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
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileUtil;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.Progress;
import org.pentaho.di.sdk.myplugins.jobentries.statistics.PhaseEnum;
import org.pentaho.metastore.api.IMetaStore;
import org.w3c.dom.Node;

/**
 * JobEntry接口实现类
 * 定义文件下载抽象方法
 *
 */

@Getter
@Setter
@ToString(callSuper = false)
public abstract class AbstractFileDownloadCommonJobEntry extends JobEntryBase implements Cloneable, JobEntryInterface {

    /**
     * JSON text of the whole configuration and the only field getXML writes; loadXML rebuilds
     * jobEntryDownloadParams from it, so the two must stay in step. Defaults to an empty JSON
     * object.
     */
    protected String configInfo = "{}";

    private static Class<?> PKG = AbstractFileDownloadCommonJobEntry.class;

    /**
     * commonParamsCheck writes the error count and status here, so this must be assigned before
     * that call.
     */
    protected Result result;

    /**
     * Count of retrieved files, held in a LongAdder so concurrent download threads can increment
     * it without locking; resultCombine copies it into the progress success count.
     */
    protected LongAdder nrFilesRetrieved = new LongAdder();

    /**
     * Total bytes streamed by all threads, fed by both monitorStreamDownload variants and read by
     * completableFutureMonitor for speed and by resultCombine for totals.
     */
    protected LongAdder bytesFilesRetrieved = new LongAdder();

    protected JobEntryDownloadParams jobEntryDownloadParams;

    /**
     * Collects the FileInfo entries accepted by every check, plus local deletes and directory
     * creations; writeDownloadResultToFile serializes it.
     */
    protected FileDownloadResult downloadResult = new FileDownloadResult();

    /**
     * Created only when the keyword switch is on; keywordFilter calls it for each file.
     */
    protected KeyWordsFilterTransaction keyWordsFilterTransaction;

    protected Integer threadNumber;


    @Override
    public String getXML() {
        // The parent's XML comes first and one extra configInfo tag follows it, so loadXML can
        // read back both parts.
        StringBuffer retval = new StringBuffer();
        retval.append(super.getXML());
        retval.append("      ").append(XMLHandler.addTagValue("configInfo", configInfo));
        return retval.toString();
    }

    @Override
    public void loadXML(final Node entryNode, final List<DatabaseMeta> databases, final List<SlaveServer> slaveServers, final Repository rep,
                        final IMetaStore metaStore) throws KettleXMLException {
        try {
            super.loadXML(entryNode, databases, slaveServers);

            // Any failure here or in the JSON parse is logged and rethrown as KettleXMLException,
            // so a malformed configuration makes the entry fail to load rather than keep
            // half-parsed parameters.
            this.configInfo = XMLHandler.getTagValue(entryNode, "configInfo");
            this.jobEntryDownloadParams = JSON.parseObject(configInfo, JobEntryDownloadParams.class);
        } catch (final Exception e) {
            logError("下载插件配置信息解析失败");
            throw new KettleXMLException(
                    BaseMessages.getString(PKG, "JobEntryKettleUtil.UnableToLoadFromXml"), e);
        }
    }

    protected void writeDownloadResultToFile() {
        logDebug("writeDownloadResultToFile start!");

        // The flag is a boxed Boolean, so it is null-checked before unboxing; a missing flag means
        // no output file.
        if (null != jobEntryDownloadParams.getIsOutputFile() && jobEntryDownloadParams.getIsOutputFile()) {
            try {

                if (null != jobEntryDownloadParams.getResultPath()) {
                    // The path is plain concatenation, so resultPath must end with a separator:
                    // resultPath "/data/out/", strategyId "7" and jobId "42" give
                    // "/data/out/7/42". Missing parent directories are created by
                    // writeStringToFile, and a write failure is only logged.
                    String outputFile = jobEntryDownloadParams.getResultPath() + jobEntryDownloadParams.getStrategyId() + "/" + jobEntryDownloadParams.getJobId();
                    FileUtils.writeStringToFile(new File(outputFile), JSON.toJSONString(downloadResult, SerializerFeature.PrettyFormat), "UTF-8");
                }

            } catch (IOException e) {
                logError("下载结果文件写入失败", e);
            }
        }
        logDebug("writeDownloadResultToFile end!");
    }

    protected void makeLocalDirByTargetDir() {
        logDebug("makeLocalDirByTargetDir start!");

        String absoluteLocalDirectory = jobEntryDownloadParams.getTargetDirectory();
        // The "tmp" child is never created; it exists so getParentFile() returns the target
        // directory itself, which mkdirs then creates along with any missing ancestors.
        File localFile = new File(absoluteLocalDirectory, "tmp");
        if (!localFile.getParentFile().exists()) {
            localFile.getParentFile().mkdirs();
        }

        logDebug("makeLocalDirByTargetDir end!");
    }

    /**
     * 将文件名添加到结果结果文件
     *
     * @param fileInfo
     */
    protected void addFilenameToResultFilenames(FileInfo fileInfo) {
        logDebug("addFilenameToResultFilenames start! fileInfo" + fileInfo.toString());

        // 将文件名添加到结果文件名
        logDebug("getResultFiles().put(filename: " + fileInfo.getName());
        // Appends with no duplicate check, so calling this twice for one file lists it twice in
        // the serialized result.
        downloadResult.getListFileInfo().add(fileInfo);
    }

    protected void updateRetrievedFiles() {
        // Called once per retrieved file, so resultCombine can report the file count without
        // scanning the list.
        nrFilesRetrieved.increment();
    }

    protected void addBytesFilesRetrieved(long bytes) {
        bytesFilesRetrieved.add(bytes);
    }

    protected boolean initKeywordFilter() {
        logDebug("initKeywordFilter start!");

        boolean result = true;

        // With the switch off nothing is initialized and true is returned. Otherwise a -1 from
        // either native call stops initialization with false; both calls use module id 4.
        if (jobEntryDownloadParams.getKeySwitch()) {
            keyWordsFilterTransaction = new KeyWordsFilterTransaction();
            if (-1 == KeyWordsFilterTransaction.kwfTransactionInit(4)) {
                log.logError("关键字过滤模块加载失败");
                return false;
            }
            if (-1 == KeyWordsFilterTransaction.kwfLoadDictFromDB(4, jobEntryDownloadParams.getKeywordId())) {
                log.logError("关键字过滤模块初始化字典失败");
                return false;
            }

        }

        logDebug("initKeywordFilter end!");

        return result;
    }

    protected void unloadKeywordFilterModule() {
        logDebug("unloadKeywordFilterModule start!");
        if (jobEntryDownloadParams.getKeySwitch() || null != keyWordsFilterTransaction) {
            // The static uninit call uses the same module id 4 as kwfTransactionInit.
            KeyWordsFilterTransaction.kwfTransactionUninit(4);
        }
        logDebug("unloadKeywordFilterModule end!");
    }


    /**
     * Resolves the downloaded file under the target directory. When virus detection is disabled,
     * it returns true without any HTTP call.
     */
    protected boolean virusDetect(FileInfo fileInfo) {
        String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory();
        File localFile = new File(localSyncFileDir, fileInfo.getRelativePath());

        if (jobEntryDownloadParams.getVirusDetectionStatus() && !virusDetect(jobEntryDownloadParams.getVirusDetectionUrl(), jobEntryDownloadParams.getHttpToken(), localFile.getPath())) {
            return false;
        }
        return true;
    }

    protected boolean virusDetect(String url, String token, String path) {
        logDebug("virusDetect start!");

        String md5;
        // The MD5 is computed from the local file, and any read error makes the check fail rather
        // than skipping it.
        try (InputStream fileIn = new FileInputStream(path)) {
            md5 = DigestUtils.md5Hex(fileIn);
        } catch (IOException e) {
            logError("文件MD5计算失败", e.getMessage());
            return false;
        }
        JSONObject param = new JSONObject() {{
            put("path", path);
            put("md5", md5);
        }};
        // Sends a POST with the token header and a JSON body {"path", "md5"}, then parses the
        // response body as JSON.
        JSONObject jsonObject = JSON.parseObject(((HttpRequest) HttpUtil.createRequest(Method.POST, url).header("token", token)).
                body(param.toJSONString()).execute().body());
        // The call only counts as answered when code is the string "1" and a result key is
        // present; anything else is logged and returns false.
        if (jsonObject == null || !"1".equals(jsonObject.getString("code")) || !jsonObject.containsKey("result")) {
            if (jsonObject == null) {
                logError("调用病毒查杀接口失败");
            } else {
                logError("调用病毒查杀接口失败, 返回值:{}", jsonObject.toJSONString());
            }

            logDebug("virusDetect end!");

            return false;
        }
        // A true "result" means the file was flagged, so the method returns false;
        // {"code":"1","result":false} returns true and the file passes.
        return !jsonObject.getBoolean("result");
    }

    /**
     * Normalizes the path and rejects it when it climbs above its base: "a/../../x" becomes "../x"
     * and is rejected, while "a/./b" becomes "a/b" and is accepted. Malformed path syntax is
     * rejected, and null is accepted.
     */
    private static boolean isContainedRelativePath(String relativePath) {
        if (null == relativePath) {
            return true;
        }
        try {
            Path normalized = Paths.get(relativePath).normalize();
            return !normalized.startsWith("..");
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Applies entries that need no transfer: incrementType 2 deletes, and type 1 creates a
     * directory. Other entries are left for the download stage. Paths that escape the local
     * directory are logged and skipped before any file operation.
     */
    protected void mkdirAndDeleteHandle(Progress progress, String localSyncFileDir, List<FileInfo> lists) {
        for (FileInfo fileInfo : lists) {
            if (!isContainedRelativePath(fileInfo.getRelativePath())) {
                logError("文件路径超出本地目录范围，路径：" + fileInfo.getRelativePath());
                continue;
            }
            // 处理删除
            if (2 == fileInfo.getIncrementType()) {
                File deleteFile = new File(localSyncFileDir, fileInfo.getRelativePath());
                if (deleteFile.exists()) {
                    // deleteQuietly also removes directories recursively. Only plain files (type
                    // 0) add to the success count and bytes, and only when the deletion worked.
                    boolean flag = FileUtils.deleteQuietly(deleteFile);
                    // 删除成功才增加
                    if (0 == fileInfo.getType() && flag) {
                        progress.setSuccessCount(progress.getSuccessCount() + 1);
                        progress.setSuccessBytes(progress.getSuccessBytes() + fileInfo.getSize());
                    }
                } else {
                    // 如果需删除对象不存在则直接标记成功
                    if (0 == fileInfo.getType()) {
                        // A target that is already absent counts as a successful delete, since the
                        // wanted end state already holds.
                        progress.setSuccessCount(progress.getSuccessCount() + 1);
                        progress.setSuccessBytes(progress.getSuccessBytes() + fileInfo.getSize());
                    }
                }
                // 记录
                fileInfo.getPhaseResultMap().put(PhaseEnum.PRE_DOWNLOAD, true);
                // PRE_DOWNLOAD is recorded and the entry is listed whether or not the deletion
                // succeeded.
                addFilenameToResultFilenames(fileInfo);
                // 目录创建操作
            } else if (1 == fileInfo.getType()) {
                // A directory entry whose incrementType is not 2 is created with any missing
                // ancestors and marked done before downloads run.
                String dir = fileInfo.getRelativePath();
                File localDir = new File(localSyncFileDir, dir);
                if (!localDir.exists()) {
                    localDir.mkdirs();
                }
                fileInfo.getPhaseResultMap().put(PhaseEnum.PRE_DOWNLOAD, true);
                addFilenameToResultFilenames(fileInfo);
            }
        }
    }

    /**
     * Writes a filtered copy to keywordAbsDirectory plus the relative path. Only ERROR or BLOCK
     * make it return false; any other code returns true.
     */
    protected boolean keywordFilter(FileInfo fileInfo) {
        logDebug("keywordFilter start!");

        boolean success = true;

        if (jobEntryDownloadParams.getKeySwitch()) {
            // An escaping path fails the filter outright, before any directory is created from it.
            if (!isContainedRelativePath(fileInfo.getRelativePath())) {
                logError("文件路径超出本地目录范围，路径：" + fileInfo.getRelativePath());
                fileInfo.setSuccessKeywordFilter(false);
                return false;
            }
            String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory();
            File localFile = new File(localSyncFileDir, fileInfo.getRelativePath());

            String filePath = fileInfo.getRelativePath();
            String dstFileName;

            // Built by concatenation, so keywordAbsDirectory "/kw/" with relative path "a/b.txt"
            // gives "/kw/a/b.txt"; without a trailing separator the names would run together.
            dstFileName = jobEntryDownloadParams.getKeywordAbsDirectory() + filePath;

            File file = new File(dstFileName);
            if (null != file.getParentFile() && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            logDebug("keywordFilter params: "
                    + jobEntryDownloadParams.getKeywordId() + " localFile:  "
                    + localFile.getPath() + " DstFile: " + dstFileName + " action: " + jobEntryDownloadParams.getFilterAction());

            long start = System.currentTimeMillis();
            // Needs keyWordsFilterTransaction from a successful initKeywordFilter; the last
            // argument 2 is passed through unchanged.
            int ret = keyWordsFilterTransaction.kwfProcessFileFilter(4, jobEntryDownloadParams.getKeywordId(), localFile.getPath(), dstFileName, jobEntryDownloadParams.getFilterAction(), 2);
            long end = System.currentTimeMillis();
            logDebug("execTime kwfProcessFileFilter file : " + localFile.getPath() + " " + (end - start) + "ms");

            logDebug("策略id:" + jobEntryDownloadParams.getStrategyId() + " kwfProcessFileFilter ret: " + ret);

            // Reset first so that only a REPLACE result marks success and records the directory
            // holding the filtered copy.
            fileInfo.setSuccessKeywordFilter(false);

            if (KeyWordFilterResultEnum.REPLACE.value() == ret) {
                // 成功过滤设置更新
                fileInfo.setRelativePath(filePath);
                fileInfo.setSuccessKeywordFilter(true);
                fileInfo.setKeywordLocalDirectory(jobEntryDownloadParams.getKeywordAbsDirectory());
            }

            // A code that is neither REPLACE, ERROR nor BLOCK leaves successKeywordFilter false
            // but still returns true.
            if (KeyWordFilterResultEnum.ERROR.value() == ret || KeyWordFilterResultEnum.BLOCK.value() == ret) {
                success = false;
            }
        }
        logDebug("keywordFilter end!");

        return success;
    }

    /**
     * On success it runs three checks in order, and each later check runs only if the earlier ones
     * passed. Only a file that passes all three is added to the results. A failed download counts
     * as a failure, goes on the fail list, and has its partial local file removed.
     */
    protected void afterDownloadHandle(Progress progress, FileInfo fileInfo, Boolean successDownload) {
        JobEntryDownloadParams params = jobEntryDownloadParams;
        String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory();

        File localFile = new File(localSyncFileDir, fileInfo.getRelativePath());
        String filePath = fileInfo.getRelativePath();

        //下载成功，进行文件安全格式检测，病毒查杀，关键字过滤
        if (successDownload) {

            // Incremented before the checks, so a file later rejected by a filter still counts as
            // successfully downloaded.
            progress.setSuccessCount(progress.getSuccessCount() + 1);
            logDebug(
                    String.format("totalCount: %d, successCount: %d, totalBytes: %d, successBytes: %d",
                    progress.getTotalCount(),
                    progress.getSuccessCount(),
                    progress.getTotalBytes(),
                    progress.getSuccessBytes()));


            boolean isNextStep = true;
            //文件安全类型检测
            if (params.getSuffixBlackStatus() && !FileUtil.fileTypeCheck(localFile, params.getSuffixBlackList())) {
                isNextStep = false;
                logDebug("file suffix check is fail to pass, path:" + filePath);
                progress.getFilterList().add(new Progress.FileItem(filePath, "文件安全格式检测未通过"));
            } else {
                isNextStep = true;
            }
            //病毒查杀检测
            if (isNextStep) {
                if (params.getVirusDetectionStatus() && !virusDetect(params.getVirusDetectionUrl(), params.getHttpToken(), localFile.getPath())) {
                    isNextStep = false;
                    logDebug("file virus detection is fail to pass, path:" + filePath);
                    progress.getFilterList().add(new Progress.FileItem(filePath, "病毒查杀未通过"));
                } else {
                    isNextStep = true;
                }
            }
            //关键字过滤
            if (isNextStep) {
                if (keywordFilter(fileInfo)) {
                    isNextStep = true;
                } else {
                    isNextStep = false;
                    logDebug("file content filter is fail to pass, path:" + filePath);
                    progress.getFilterList().add(new Progress.FileItem(filePath, "关键字过滤未通过"));
                }
            }
            if (isNextStep) {
                addFilenameToResultFilenames(fileInfo);
            }


        } else {
            logError("文件下载失败，路径：" + filePath);
            progress.setFailCount(progress.getFailCount() + 1);
            progress.getFailList().add(new Progress.FileItem(filePath, "file download fail", fileInfo.getRelativePath(),
                    fileInfo.getSize(), fileInfo.getTime(), 1, 1));
            // The containment check keeps the delete from reaching outside the target directory.
            if (isContainedRelativePath(filePath)) {
                FileUtils.deleteQuietly(localFile);
            }
        }
    }

    /**
     * Copies until end of stream in 1 MB chunks. Each chunk updates the progress, the file and the
     * shared byte total. Speed is bytes divided by elapsed seconds, so 10 MB after 2 s gives 5
     * MB/s. Neither stream is closed here; the caller owns them.
     */
    protected void monitorStreamDownload(FileInfo fileInfo, Progress progress, InputStream in, OutputStream out) throws IOException {
        // 监控大文件下载
        String fileName = fileInfo.getName();
        long localSize = 0;
        long startTime = System.nanoTime();
        long monitorLogStartTime = System.currentTimeMillis();

        //增加本地缓冲区 1M
        byte[] buffer = new byte[1024 * 1024];
        int c;

        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
            localSize += c;
            progress.setSuccessBytes(progress.getSuccessBytes() + c);
            fileInfo.setSuccessBytes(fileInfo.getSuccessBytes() + c);
            long elapsedTimeNs = System.nanoTime() - startTime;
            // If no time has elapsed yet, the double division yields Infinity rather than
            // throwing.
            double sec = elapsedTimeNs / 1_000_000_000.0;
            progress.setSpeed(localSize / sec);
            fileInfo.setSpeed(localSize / sec);
            //统计总的下载大小
            addBytesFilesRetrieved(c);
            logDebug("文件: " + fileName + " 实时下载速度:" + StrUtil.stringify(progress.getSuccessBytes()));

            // Limits the monitor log to at most one line every three seconds, however many chunks
            // arrive.
            if (System.currentTimeMillis() - monitorLogStartTime > 3 * 1000) {
                monitorLogStartTime = System.currentTimeMillis();

                logBasic("[download monitor]:" + JSON.toJSONString(progress.extractDownladMonitorInfo()));
                logDebug("文件: " + fileName + " 已成功下载:" + StrUtil.stringify(progress.getSuccessBytes()));
            }
        }
    }

    /**
     * Same copy loop for callers without a Progress; totals across files come only from
     * bytesFilesRetrieved.
     */
    protected void monitorStreamDownload(FileInfo fileInfo, InputStream in, OutputStream out) throws IOException {
        // 监控大文件下载
        long localSize = 0;
        long startTime = System.nanoTime();

        //增加本地缓冲区 1M
        byte[] buffer = new byte[1024 * 1024];
        int c;

        while ((c = in.read(buffer)) != -1) {
            out.write(buffer, 0, c);
            localSize += c;
            fileInfo.setSuccessBytes(fileInfo.getSuccessBytes() + c);
            long elapsedTimeNs = System.nanoTime() - startTime;
            double sec = elapsedTimeNs / 1_000_000_000.0;
            fileInfo.setSpeed(localSize / sec);
            //统计总的下载大小
            addBytesFilesRetrieved(c);
        }
    }

    /**
     * The first failing check throws IllegalArgumentException with its message. It is caught and
     * logged, and result is marked failed with one error. Port is checked as a string, so only
     * blankness is tested.
     */
    protected Boolean commonParamsCheck() {
        JobEntryDownloadParams params = jobEntryDownloadParams;
        try {
            Preconditions.checkArgument(StringUtils.isNotBlank(params.getSourceDirectory()), "源目录不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.getTargetDirectory()), "目标目录不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.getServerName()), "服务名/IP不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.getPort()), "端口不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.getUserName()), "用户名不能为空");
            Preconditions.checkArgument(StringUtils.isNotBlank(params.getPassword()), "密码不能为空");
        } catch (Exception e) {
            logError("【下载】配置文件参数异常 " + e.getMessage());
            result.setNrErrors(1);
            result.setResult(false);
            return false;
        }
        return true;
    }

    /**
     * Standalone form of the suffix check in afterDownloadHandle; it passes when the blacklist is
     * switched off.
     */
    protected Boolean fileTypeCheck(FileInfo fileInfo) {
        String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory();
        File localFile = new File(localSyncFileDir, fileInfo.getRelativePath());
        if (jobEntryDownloadParams.getSuffixBlackStatus() && !FileUtil.fileTypeCheck(localFile, jobEntryDownloadParams.getSuffixBlackList())) {
            logDebug("file suffix check is fail to pass, path:" + fileInfo.getRelativePath());
            return false;
        }
        return true;
    }

    /**
     * Blocks the caller, polling every two seconds until every future has finished; isDone is also
     * true for futures that completed exceptionally. multiThreadStartTime must come from
     * System.nanoTime().
     */
    protected void completableFutureMonitor(long multiThreadStartTime, CompletableFuture<Boolean>[] completableFutures) {
        boolean interrupted = false;
        while (!CompletableFuture.allOf(completableFutures).isDone()) {
            long elapsedTimeNs = System.nanoTime() - multiThreadStartTime;
            double sec = elapsedTimeNs / 1_000_000_000.0;
            // This is the average since the start, not the current rate: 600 MB after 60 s logs 10
            // MB/s.
            logDebug("job 实时下载大小: " + StrUtil.stringify((long) (bytesFilesRetrieved.longValue() / sec)) + "/s");

            Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
            map.put("successBytes", bytesFilesRetrieved.longValue());
            map.put("speed", (long) (bytesFilesRetrieved.longValue() / sec));

            logBasic("[download monitor]:" + JSON.toJSONString(map));
            try {
                Thread.sleep(2 * 1000);
            } catch (InterruptedException e) {
                // Passed on once the running downloads are done: the caller merges their results
                // and releases the connections and the keyword filter right after.
                interrupted = true;
            }
        }
        // The interrupt status is restored only after the wait, so callers still see the interrupt
        // once all futures are done.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The progress totals are replaced by the shared counters. Each download entry then goes on at
     * most one list, decided by its first failing phase. An absent DOWNLOAD flag is not treated as
     * failure, but the other three flags must be present, or unboxing throws NullPointerException.
     */
    protected void resultCombine(List<FileInfo> fileInfoList, Progress progress) {
        progress.setSuccessCount(nrFilesRetrieved.intValue());
        progress.setSuccessBytes(bytesFilesRetrieved.longValue());

        for (FileInfo fileInfo : fileInfoList) {
            EnumMap<PhaseEnum, Boolean> phaseResultMap = fileInfo.getPhaseResultMap();
            // 检查文件是否需要下载
            if (checkFileInfoForDownload(fileInfo)) {
                if (null != phaseResultMap.get(PhaseEnum.DOWNLOAD) && !phaseResultMap.get(PhaseEnum.DOWNLOAD)) {
                    progress.getFailList().add(new Progress.FileItem(fileInfo.getRelativePath(), "下载失败", fileInfo.getRelativePath(),
                            fileInfo.getSize(), fileInfo.getTime(), 1, 1));
                    continue;
                }
                if (!phaseResultMap.get(PhaseEnum.FILE_TYPE_CHECK)) {
                    progress.getFilterList().add(new Progress.FileItem(fileInfo.getRelativePath(), "文件安全格式检测未通过"));
                    continue;
                }
                if (!phaseResultMap.get(PhaseEnum.VIRUS_DETECTION)) {
                    progress.getFilterList().add(new Progress.FileItem(fileInfo.getRelativePath(), "病毒查杀未通过"));
                    continue;
                }
                if (!phaseResultMap.get(PhaseEnum.KEYWORD_FILTER)) {

                    progress.getFilterList().add(new Progress.FileItem(fileInfo.getRelativePath(), "关键字过滤未通过"));
                    continue;
                }
                // 将文件名添加到结果文件名
                addFilenameToResultFilenames(fileInfo);

            }
        }
    }

    /**
     * 是否是下载文件流程
     *
     * @param fileInfo
     * @return
     */
    protected boolean checkFileInfoForDownload(FileInfo fileInfo) {
        // Type 0 with incrementType 0 gives true; type 0 with incrementType 2 (a delete) or any
        // type 1 entry gives false, since mkdirAndDeleteHandle already handled those.
        return 0 == fileInfo.getType() && !(2 == fileInfo.getIncrementType());
    }
}

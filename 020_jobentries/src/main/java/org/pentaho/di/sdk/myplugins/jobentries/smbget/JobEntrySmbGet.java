/*
 * A Kettle job entry that copies a configured list of files from an SMB/CIFS share to a local
 * target directory and reports download statistics. execute parses the JSON configuration and
 * checks it, then sets up the keyword filter, creates the local directory and hands the file list
 * to business. business opens an NTLM-authenticated jcifs context and downloads either one file at
 * a time or through multiThreadHandle, which chains download, file-type check, virus detection and
 * keyword filtering per file on a thread pool. Once business returns or fails, execute publishes
 * the FileDownloadResult to the parent job's extension map, writes it to a file and unloads the
 * keyword filter.
 */
package org.pentaho.di.sdk.myplugins.jobentries.smbget;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.AbstractFileDownloadCommonJobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.ProgressUtil;
import org.pentaho.di.sdk.myplugins.jobentries.commons.StrUtil;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileDownloadResult;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.Progress;
import org.pentaho.di.sdk.myplugins.jobentries.statistics.PhaseEnum;

/**
 * Registers the class as a Kettle job entry; name, description and the URL attributes are message
 * keys looked up in the given i18n package, and the entry is listed under the File Transfer
 * category.
 */
@JobEntry(
        id = "JobEntrySmbGet",
        name = "JobEntrySmbGet.Name",
        description = "JobEntrySmbGet.TooltipDesc",
        categoryDescription = "i18n:org.pentaho.di.job:JobCategory.Category.FileTransfer",
        i18nPackageName = "org.pentaho.di.sdk.myplugins.jobentries.smbget",
        documentationUrl = "JobEntrySmbGet.DocumentationURL",
        casesUrl = "JobEntrySmbGet.CasesURL",
        forumUrl = "JobEntrySmbGet.ForumURL")

public class JobEntrySmbGet extends AbstractFileDownloadCommonJobEntry {

    /**
     * Rebuilt from the JSON in configInfo at the start of every execute, so a value set through
     * the setter is replaced on the next run; business receives it as a parameter rather than
     * reading the field.
     */
    private JobEntrySmbGetParamsDO jobEntrySmbGetParamsDO;

    /**
     * Errors are reported through the returned Result rather than thrown: per-file failures end up
     * in the Progress lists, while a setup or connection exception counts as one error for the
     * whole entry.
     */
    public Result execute(Result preResult, int nr) {
        logBasic("开始");
        long startTime = System.nanoTime();
        // The Result from the previous entry is reused and modified in place, so its other
        // contents pass through unchanged.
        result = preResult;
        // 新建文件下载统计数据，传递给下一个组件。
        downloadResult = new FileDownloadResult();
        // fastjson yields null for a null or empty configuration; paramsCheck catches that before
        // any getter is called on the parameters.
        jobEntrySmbGetParamsDO = JSON.parseObject(configInfo, JobEntrySmbGetParamsDO.class);
        // On a failed check the method returns before any statistics are published, so later
        // entries find no downloadResult in the extension map.
        if (!paramsCheck()) {
            logBasic("结束");
            return result;
        }
        // Initialises the keyword filter module used by the KEYWORD_FILTER stage; a failure here
        // returns early, which also skips unloadKeywordFilterModule at the end.
        if (!initKeywordFilter()) {
            result.setNrErrors(1);
            result.setResult(false);
            return result;
        }
        try {
            try {
                // Runs inside the try so that a failure to create the local target directory is
                // logged and counted like a transfer failure.
                makeLocalDirByTargetDir();
                Progress progress = new Progress();
                // An empty or missing file list is not an error: business is skipped and the entry
                // still reports success.
                if (CollectionUtils.isNotEmpty(jobEntrySmbGetParamsDO.getFileInfoList())) {
                    List<FileInfo> fileInfoList = jobEntrySmbGetParamsDO.getFileInfoList();
                    business(jobEntrySmbGetParamsDO, fileInfoList, progress);

                }
                // Success here means the batch ran without an exception; individual files that
                // failed are recorded in Progress, not in the error count.
                result.setNrErrors(0L);
                result.setResult(true);
            } catch (Exception e) {
                logError("IOException ip:" + jobEntrySmbGetParamsDO.getServerName(), e);
                result.setNrErrors(1L);
                result.setResult(false);
            }
        } finally {

        }
        // 保存至下一个组件的文件下载统计数据
        downloadResult.setStrategyId(jobEntrySmbGetParamsDO.getStrategyId());
        downloadResult.setJobId(jobEntrySmbGetParamsDO.getJobId());
        logDebug("downloadResult: " + downloadResult.toString());

        // The extension data map belongs to the parent job and is visible to the entries that run
        // after this one, which read these values by key; this code runs whether the batch
        // succeeded or failed.
        Map map = parentJob.getExtensionDataMap();
        map.put("downloadResult", downloadResult);
        map.put("keywordAbsDirectory", jobEntrySmbGetParamsDO.getKeywordAbsDirectory());
        map.put("keySwitch", jobEntrySmbGetParamsDO.getKeySwitch());

        // Uses the statistics collected during business and the multi-threaded stages.
        writeDownloadResultToFile();
        // Pairs with initKeywordFilter; it is reached only when that initialisation succeeded.
        unloadKeywordFilterModule();

        long elapsedTimeNs = System.nanoTime() - startTime;
        // Converts nanoseconds to seconds, e.g. 2,500,000,000 ns becomes 2.5 s.
        double sec = elapsedTimeNs / 1000000000.0;

        logDebug("JobEntrySmbGet.execute elapsedTime(s): sec " + sec);
        // threadNumber is assigned only on the multi-threaded path; in sequential mode the log
        // shows whatever value the field already holds.
        logDebug("JobEntrySmbGet.execute 并发线程数: " + threadNumber);
        logDebug("JobEntrySmbGet.execute 成功下载总大小: " + StrUtil.stringify(bytesFilesRetrieved.longValue()));
        // Bytes per second from the total transferred, e.g. 50,000,000 bytes over 2.5 s is logged
        // as 20,000,000 per second.
        logDebug("JobEntrySmbGet.execute 平均每秒下载大小: " + StrUtil.stringify((long) (bytesFilesRetrieved.longValue() / sec)) + "/s");
        logDebug("JobEntrySmbGet.execute 成功下载总文件数: " + nrFilesRetrieved);
        logDebug("JobEntrySmbGet.execute 平均每秒下载文件数: " + (nrFilesRetrieved.longValue() / sec));

        logBasic("结束");
        return result;
    }

    /**
     * Sets up the SMB context, creates local directories and handles deletions, then downloads
     * each eligible file sequentially or in parallel. It summarises counts, bytes and the fail and
     * filter lists in one log line.
     */
    private void business(JobEntrySmbGetParamsDO params, List<FileInfo> fileInfoList, Progress progress)
            throws CIFSException, MalformedURLException {
        String serverName = params.getServerName();
        String port = params.getPort();
        String userName = params.getUserName();
        String password = params.getPassword();
        String rootDir = params.getSourceDirectory();
        // smb://<server>:<port>/<share>/
        String shareUrl = String.format("smb://%s:%s/%s", serverName, port, rootDir);
        String localSyncFileDir = params.getTargetDirectory();
        SmbFile file = null;

        // An empty Properties object means the jcifs context runs on the library's default
        // settings.
        Properties props = new Properties();
        CIFSContext ctx = null;
        ctx = new BaseContext(new PropertyConfiguration(props));
        // A null domain makes the NTLM credentials carry only the user name and password.
        NtlmPasswordAuthenticator ntlmPasswordAuthenticator = new NtlmPasswordAuthenticator(
                null, userName, password);
        CIFSContext cifsContext = ctx.withCredentials(ntlmPasswordAuthenticator);

        try {
            // Opens a handle on the share root itself; the finally block closes it together with
            // the context.
            file = new SmbFile(shareUrl, cifsContext);
            // Fills Progress with totals from the whole list before any transfer, so the summary
            // compares successes against the full planned count.
            ProgressUtil.getProgressByFileList(fileInfoList, progress);
            // Creates local directories and handles deletions before any file is downloaded, so
            // file writes find their target directories in place.
            mkdirAndDeleteHandle(progress, localSyncFileDir, fileInfoList);
            // A null flag counts as false, so the sequential loop is the default.
            if (jobEntryDownloadParams.getMultiThreadDownload() != null && jobEntryDownloadParams.getMultiThreadDownload()) {
                //多线程
                multiThreadHandle(fileInfoList, progress, shareUrl, localSyncFileDir, cifsContext);
            } else {
                //for循环下载
                for (FileInfo fileInfo : fileInfoList) {
                    if (checkFileInfoForDownload(fileInfo)) {
                        String smbFileUrl = shareUrl + fileInfo.getRelativePath();

                        SmbFile smbFile = new SmbFile(smbFileUrl, cifsContext);

                        // The local path is built the same way under the target directory, so the
                        // share layout is mirrored locally.
                        String localPath = localSyncFileDir + fileInfo.getRelativePath();
                        Boolean successDownload;
                        // Refuses any relative path that canonicalises outside the target
                        // directory, such as one containing "..", and records it as a failed
                        // download instead of writing it.
                        if (isInsideDirectory(localSyncFileDir, localPath)) {
                            successDownload = downloadFileFromSamba(fileInfo, smbFile, localPath, progress);
                        } else {
                            logBasic("本地路径不在目标目录内: " + fileInfo.getRelativePath());
                            successDownload = false;
                        }
                        // Called for failures as well as successes, so every eligible file updates
                        // Progress exactly once in this loop.
                        afterDownloadHandle(progress, fileInfo, successDownload);
                        smbFile.close();
                    }
                }
            }
        } catch (MalformedURLException e) {
            // Rethrown so execute logs it and marks the entry failed; the finally block still
            // closes the share handle and the context first.
            throw e;
        } finally {
            if (file != null) {
                file.close();
            }
            // Closes the base context, which runs even when a download in the loop throws.
            ctx.close();
        }

        // 写日志
        StringBuffer message = new StringBuffer(String.format("totalCount: %d, successCount: %d, totalBytes: %d, successBytes: %d",
                progress.getTotalCount(), progress.getSuccessCount(), progress.getTotalBytes(), progress.getSuccessBytes()));
        // Failure and filter details are appended only when present, keeping the summary short on
        // clean runs.
        if (!progress.getFailList().isEmpty()) {
            message.append(", failList: ").append(JSON.toJSONString(progress.getFailList()));
        }
        if (!progress.getFilterList().isEmpty()) {
            message.append(", filterList: ").append(JSON.toJSONString(progress.getFilterList()));
        }
        logBasic(message.toString());

    }

    /**
     * Runs each eligible file through a four-stage pipeline on a fixed pool, waits for all of
     * them, then merges per-file phase results into Progress.
     */
    private void multiThreadHandle(List<FileInfo> fileInfoList, Progress progress,
                                   String shareUrl, String localSyncFileDir, CIFSContext cifsContext) {
        // Twice the number of available processors, e.g. 4 cores give a pool of 8 threads; the
        // count is also kept in the field for the timing log in execute.
        int threadNumber = Runtime.getRuntime().availableProcessors() << 1;
        this.threadNumber = threadNumber;
        ExecutorService executor = Executors.newFixedThreadPool(threadNumber);

        int taskNumber = fileInfoList.size();

        long multiThreadStartTime = System.nanoTime();

        // Sized to the whole list and indexed like it; positions of files rejected by
        // checkFileInfoForDownload stay null.
        CompletableFuture<Boolean>[] completableFutures = new CompletableFuture[taskNumber];
        for (int i = 0; i < fileInfoList.size(); i++) {
            FileInfo fileInfo = fileInfoList.get(i);
            // The future for this file is created only if this check passes.
            if (checkFileInfoForDownload(fileInfo)) {

                // Each stage marks the file's current phase before running and stores its outcome
                // in the phase result map, so resultCombine can tell at which stage a file
                // stopped.
                completableFutures[i] = CompletableFuture.supplyAsync(() -> {

                    fileInfo.setCurrentPhase(PhaseEnum.DOWNLOAD);
                    Boolean result = downloadFile(shareUrl, localSyncFileDir, cifsContext, fileInfo, progress);
                    if (result) {
                        fileInfo.getPhaseResultMap().put(PhaseEnum.DOWNLOAD, true);
                        updateRetrievedFiles();
                    } else {
                        fileInfo.getPhaseResultMap().put(PhaseEnum.DOWNLOAD, false);
                    }
                    return result;

                }, executor).thenApply(new Function<Boolean, Boolean>() {
                    // Each later stage returns false at once when the previous one failed, so a
                    // file that failed to download never reaches the type check, virus detection
                    // or keyword filter.
                    @Override
                    public Boolean apply(Boolean successDownload) {
                        // 文件类型甄别
                        if (!successDownload) return false;
                        fileInfo.setCurrentPhase(PhaseEnum.FILE_TYPE_CHECK);
                        Boolean result = fileTypeCheck(fileInfo);
                        if (result) {
                            fileInfo.getPhaseResultMap().put(PhaseEnum.FILE_TYPE_CHECK, true);
                        } else {
                            fileInfo.getPhaseResultMap().put(PhaseEnum.FILE_TYPE_CHECK, false);
                        }
                        return result;
                    }
                }).thenApply(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean isNextStep) {
                        // 病毒查杀
                        if (!isNextStep) return false;
                        fileInfo.setCurrentPhase(PhaseEnum.VIRUS_DETECTION);
                        Boolean result = virusDetect(fileInfo);
                        if (result) {
                            fileInfo.getPhaseResultMap().put(PhaseEnum.VIRUS_DETECTION, true);
                        } else {
                            fileInfo.getPhaseResultMap().put(PhaseEnum.VIRUS_DETECTION, false);
                        }
                        return result;
                    }
                }).thenApply(new Function<Boolean, Boolean>() {
                    @Override
                    public Boolean apply(Boolean isNextStep) {
                        // 关键字过滤
                        if (!isNextStep) return false;
                        fileInfo.setCurrentPhase(PhaseEnum.KEYWORD_FILTER);
                        Boolean result = keywordFilter(fileInfo);
                        if (result) {
                            fileInfo.getPhaseResultMap().put(PhaseEnum.KEYWORD_FILTER, true);
                        } else {
                            fileInfo.getPhaseResultMap().put(PhaseEnum.KEYWORD_FILTER, false);
                        }
                        return result;
                    }
                });

                // Only logs the final outcome; a stage that threw shows up here with a null
                // result.
                completableFutures[i].whenComplete((result, exception) -> {
                    logDebug(String.format("文件: %s 处理完成, result: %s",
                            fileInfo.getName(), result));
                });

            }

        }

        // Waits on the future array built above, timed from multiThreadStartTime.
        completableFutureMonitor(multiThreadStartTime, completableFutures);

        // Runs after the monitor, when the stages have written their phase results, and merges
        // them into the shared Progress.
        resultCombine(fileInfoList, progress);

        // Shut down only after the results are combined, so no new task can be submitted after
        // this point.
        executor.shutdown();

    }


    /**
     * 线程池多线程批量分批次任务处理
     * 将任务按线程总数分组，每组作为线程池一个线程的一次任务
     */
    private void multiThreadBatchHandle(List<FileInfo> fileInfoList, Progress progress,
                                        String shareUrl, String localSyncFileDir, CIFSContext cifsContext) {
        // Groups the list into batches instead of one task per file, and writes its diagnostics to
        // standard output rather than the job log.
        int threadNumber = Runtime.getRuntime().availableProcessors() << 1;
        System.out.println("threadNumber: " + threadNumber);
        ExecutorService executor = Executors.newFixedThreadPool(threadNumber);
        // 分组
        int size = fileInfoList.size() / threadNumber + 1;
        System.out.println("size:" + size);
        // Batch size is size/threads + 1, e.g. 20 files on 8 threads gives batches of 3, so 7
        // tasks; an empty list gives batch size 1 and no tasks.
        List<List<FileInfo>> taskList = Lists.partition(fileInfoList, size);
        int taskNumber = taskList.size();
        System.out.println("taskNumber: " + taskNumber);
        CompletableFuture<Boolean>[] completableFutures = new CompletableFuture[taskNumber];
        for (int i = 0; i < taskList.size(); i++) {
            final int taskIndex = i;
            completableFutures[i] = CompletableFuture.supplyAsync(() -> {

                batchDownloadFile(shareUrl, localSyncFileDir, cifsContext, taskList, taskIndex);

                return true;

            }, executor).thenApply(new Function<Boolean, Object>() {
                @Override
                public Object apply(Boolean aBoolean) {
                    System.out.println("病毒查杀");
                    return true;
                }
            }).thenApply(new Function<Object, Boolean>() {
                @Override
                public Boolean apply(Object o) {
                    System.out.println("关键字过滤");
                    return true;
                }
            });

            completableFutures[i] = CompletableFuture.supplyAsync(() -> {

                batchDownloadFile(shareUrl, localSyncFileDir, cifsContext, taskList, taskIndex);

                return true;

            }, executor);

            // Prints the outcome, any exception and a timestamp to standard output when the batch
            // future finishes.
            completableFutures[i].whenComplete((result, exception) -> {
                System.out.println("任务" + result + "完成!result=" + result + "，异常 e=" + exception + "," + new Date());
            });
        }
        //allOf方法表示所有任务执行完才进行下一步
        CompletableFuture.allOf(completableFutures).join();

        // allOf with join blocks until every batch finishes; with zero tasks it returns at once.
        executor.shutdown();
    }

    /**
     * Downloads one batch in order on the calling thread.
     */
    private void batchDownloadFile(String shareUrl, String localSyncFileDir, CIFSContext cifsContext,
                                   List<List<FileInfo>> taskList, int taskIndex) {
        for (FileInfo fileInfo : taskList.get(taskIndex)) {
            // Only entries whose type is 0 are downloaded; each gets its own fresh Progress, so
            // batch runs add nothing to the shared counters.
            if (0 == fileInfo.getType()) {
                Progress fileProgress = new Progress();
                downloadFile(shareUrl, localSyncFileDir, cifsContext, fileInfo, fileProgress);
            }
        }
    }

    /**
     * Builds the remote URL and local path, applies the same target-directory guard as the
     * sequential loop and returns whether the transfer succeeded. SMB exceptions are printed
     * rather than rethrown, so callers see false.
     */
    private Boolean downloadFile(String shareUrl, String localSyncFileDir, CIFSContext cifsContext,
                                 FileInfo fileInfo, Progress fileProgress) {
        Boolean successDownload = false;
        String localPath = localSyncFileDir + fileInfo.getRelativePath();
        // Returns false before any network access when the path would leave the target directory.
        if (!isInsideDirectory(localSyncFileDir, localPath)) {
            logBasic("本地路径不在目标目录内: " + fileInfo.getRelativePath());
            return successDownload;
        }
        String smbFileUrl = shareUrl + fileInfo.getRelativePath();
        SmbFile smbFile = null;
        try {
            smbFile = new SmbFile(smbFileUrl, cifsContext);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Uses the overload without Progress, so the Progress argument of this method is not
        // passed on to the transfer.
        try {
            successDownload = downloadFileFromSamba(fileInfo, smbFile, localPath);
        } catch (SmbException e) {
            e.printStackTrace();
        }
        // The handle is closed here because it is created fresh for every file.
        if (smbFile != null) {
            smbFile.close();
        }

        return successDownload;
    }

    /**
     * Canonicalising resolves "." and ".." and symbolic links before comparing, and
     * Path.startsWith compares whole name elements, so /data/out2/x is not inside /data/out even
     * though the strings share a prefix.
     */
    private boolean isInsideDirectory(String baseDir, String path) {
        try {
            // A null base becomes the empty path, which canonicalises to the process's working
            // directory.
            File base = new File(baseDir == null ? "" : baseDir).getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            // Any IOException during canonicalisation is treated as outside, so the file is
            // refused.
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * 下载文件,获取下载数据字节大小
     *
     * @param remoteSmbFile 远程文件对象
     * @param localPath     本地路径
     * @throws SmbException
     */
    public Boolean downloadFileFromSamba(FileInfo fileInfo, SmbFile remoteSmbFile, String localPath, Progress progress) throws SmbException {

        // Checking existence contacts the server and can throw SmbException, which propagates to
        // the caller because it is declared.
        if (!remoteSmbFile.exists()) {
            logBasic("Samba服务器远程文件不存在");
            return false;
        }
        // A blank path is rejected before any local file is created.
        if (localPath == null || "".equals(localPath.trim())) {
            logBasic("本地目录路径不可以为空");
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            remoteSmbFile.getName();
            File localFile = new File(localPath);
            // 如果本地父目录文件不存在就创建对应目录
            File parentFile = localFile.getParentFile();
            // Parent directories are created on demand for nested relative paths; if this fails,
            // the FileOutputStream below throws and the method returns false.
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            in = new BufferedInputStream(new SmbFileInputStream(remoteSmbFile));
            out = new BufferedOutputStream(new FileOutputStream(localFile));

            // The copy and the progress accounting both happen inside monitorStreamDownload; any
            // exception from it, or from opening either stream, is logged at debug level and
            // reported as false.
            monitorStreamDownload(fileInfo, progress, in, out);
        } catch (Exception e) {
            logDebug("【下载】下载文件 " + remoteSmbFile.getName() + "失败!，原因：" + e.getMessage());
            return false;
        } finally {
            // Closes the output first so buffered bytes are flushed to the local file before the
            // remote stream is released; errors on close are ignored.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            //关闭连接资源
        }

        return true;
    }

    /**
     * Same checks and stream handling as the four-argument overload, but calls the
     * monitorStreamDownload variant that takes no Progress; the thread-pool paths use this
     * overload.
     */
    public Boolean downloadFileFromSamba(FileInfo fileInfo, SmbFile remoteSmbFile, String localPath) throws SmbException {

        if (!remoteSmbFile.exists()) {
            logBasic("Samba服务器远程文件不存在");
            return false;
        }
        if (localPath == null || "".equals(localPath.trim())) {
            logBasic("本地目录路径不可以为空");
            return false;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File localFile = new File(localPath);
            // 如果本地父目录文件不存在就创建对应目录
            File parentFile = localFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            in = new BufferedInputStream(new SmbFileInputStream(remoteSmbFile));
            out = new BufferedOutputStream(new FileOutputStream(localFile));

            // No Progress is passed here, so counts for files taken through this overload reach
            // the totals only through the phase results in multiThreadHandle.
            monitorStreamDownload(fileInfo, in, out);
        } catch (Exception e) {
            logDebug("【下载】下载文件 " + remoteSmbFile.getName() + "失败!，原因：" + e.getMessage());
            return false;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            //关闭连接资源
        }

        return true;
    }

    /**
     * Returns false when the entry must stop; on a null configuration it records one error itself
     * before returning.
     */
    private boolean paramsCheck() {

        // A null parameter object here means the configuration JSON was null or empty.
        if (jobEntrySmbGetParamsDO == null) {
            log.logError("jobEntrySmbGetParamsDO is null ");
            result.setNrErrors(1);
            result.setResult(false);
            return false;
        }
        // 入参基础检查
        if (!commonParamsCheck()) {
            // commonParamsCheck runs only after the null check, so it can rely on the parsed
            // parameters being present.
            return false;
        }

        return true;
    }

    public JobEntrySmbGetParamsDO getJobEntrySmbGetParamsDO() {
        return this.jobEntrySmbGetParamsDO;
    }

    /**
     * Any value set here is overwritten when execute parses configInfo again.
     */
    public void setJobEntrySmbGetParamsDO(JobEntrySmbGetParamsDO jobEntrySmbGetParamsDO) {
        this.jobEntrySmbGetParamsDO = jobEntrySmbGetParamsDO;
    }

    /**
     * Includes the parameter object, which is printed through its own toString.
     */
    @Override
    public String toString() {
        return "JobEntrySmbGet(jobEntrySmbGetParamsDO=" + this.getJobEntrySmbGetParamsDO() + ")";
    }
}

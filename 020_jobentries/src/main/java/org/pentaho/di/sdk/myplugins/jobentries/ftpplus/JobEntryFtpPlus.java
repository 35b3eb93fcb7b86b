/*
 * Downloads a configured list of files from an FTP server into a local target directory as a
 * Kettle job entry. execute parses the JSON configInfo into jobEntryFtpPlusParamsDO, checks it,
 * starts the keyword filter, connects and logs in, then calls syncLocalDirByFtpFileList. That
 * method either loops over the files with the single connection or hands them to
 * multiThreadHandle. multiThreadHandle runs each file through download, file type check, virus
 * detection and keyword filter on a thread pool, with a pool of FTP clients. Counters inherited
 * from the parent class collect the results. downloadResult is then published to the parent job
 * and written to a file.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpplus;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.sdk.myplugins.jobentries.commons.AbstractFileDownloadCommonJobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.ProgressUtil;
import org.pentaho.di.sdk.myplugins.jobentries.commons.StrUtil;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FtpClientUtil;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.Progress;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.core.FtpClientFactory;
import org.pentaho.di.sdk.myplugins.jobentries.statistics.PhaseEnum;

/**                          
 * Job entry of type: filetransfer ftpplus
 *
 */
@JobEntry(
    id = "JobEntryFtpPlus",
    name = "JobEntryFtpPlus.Name",
    description = "JobEntryFtpPlus.TooltipDesc",
    categoryDescription = "i18n:org.pentaho.di.job:JobCategory.Category.FileTransfer",
    i18nPackageName = "org.pentaho.di.sdk.myplugins.jobentries.ftpplus",
    documentationUrl = "JobEntryFtpPlus.DocumentationURL",
    casesUrl = "JobEntryFtpPlus.CasesURL",
    forumUrl = "JobEntryFtpPlus.ForumURL"
)
@Getter
@Setter
@ToString
public class JobEntryFtpPlus extends AbstractFileDownloadCommonJobEntry {

    /**
     * Replaced on every execute call by parsing configInfo; paramsCheck, the FTP connection and
     * the client pool factory all read it, so it must be set before any of them run.
     */
    private JobEntryFtpPlusParamsDO jobEntryFtpPlusParamsDO;

    private static Class<?> PKG = JobEntryFtpPlus.class; // for i18n purposes, needed by Translator2!!


    /**
     * Starts from preResult with the result set to false, so every early return reports failure.
     * Order matters: parameters are checked before the keyword filter is started, and the filter
     * is started before the connection. The later failure paths therefore unload the filter, and
     * the login failure path also closes the client. downloadResult is published to the parent job
     * only when the connection and login succeed.
     */
    @SuppressWarnings("resource")
    @Override
    public Result execute(Result preResult, int nr) {
        
        logBasic("开始");

        // Taken before any work so the elapsed time covers parsing, connecting, downloading and
        // writing results.
        long startTime = System.nanoTime();
        // 默认为失败
        result = preResult;
        result.setResult(false);

        // 解析参数
        jobEntryFtpPlusParamsDO = JSON.parseObject(configInfo, JobEntryFtpPlusParamsDO.class);

        // 参数检查
        if (!paramsCheck()) {
            logBasic("结束");
            result.setNrErrors(1);
            return result;
        }   
        // 关键词过滤初始化
        if (!initKeywordFilter()) {
            logBasic("结束");
            result.setNrErrors(1);
            return result;
        } 

        // 建立ftp连接客户端
        FTPClient ftpClient = FtpClientUtil.connectFtpServer(log, jobEntryFtpPlusParamsDO);
        // No client at all, so every type-0 file is logged as failed. The keyword filter started
        // above must be unloaded here because the normal unload at the end is never reached.
        if (ftpClient == null) {
            logError("FTP连接失败");
            checkFail(log, jobEntryFtpPlusParamsDO.getFileInfoList());
            unloadKeywordFilterModule();
            result.setNrErrors(1);
            return result;
        }

        // The client came back but the server answered 530 (not logged in), so the open connection
        // is closed as well as the filter unloaded.
        if (FTPReply.NOT_LOGGED_IN == ftpClient.getReplyCode()) {
            logError("请检查FTP账号密码是否正确");
            checkFail(log, jobEntryFtpPlusParamsDO.getFileInfoList());
            FtpClientUtil.closeFTPConnect(ftpClient);
            unloadKeywordFilterModule();
            result.setNrErrors(1);
            return result;
        }
        
        // Any exception from directory creation or syncing fails the whole entry. The finally
        // block closes the connection whether syncing succeeded or threw.
        try {
            // 创建本地目标目录
            makeLocalDirByTargetDir();
            
            // Only the single-thread path updates this object file by file; the multi-thread path
            // fills it afterwards through resultCombine.
            Progress progress = new Progress();

            // A null or empty file list skips syncing but still reaches the success branch below.
            if (CollectionUtils.isNotEmpty(jobEntryFtpPlusParamsDO.getFileInfoList())) {
                // 待下载的文件列表
                List<FileInfo> fileInfoList = jobEntryFtpPlusParamsDO.getFileInfoList();

                syncLocalDirByFtpFileList(ftpClient, jobEntryFtpPlusParamsDO, fileInfoList, progress);
            }

            // Individual file failures do not reach here. They appear only in the Progress summary
            // logged by syncLocalDirByFtpFileList, so the entry can succeed while some files
            // failed.
            result.setNrErrors(0);
            result.setResult(true);
        } catch (Exception e) {
            logError("下载文件出现异常，原因:" + e.getMessage());
            result.setNrErrors(1);
            result.setResult(false);
        } finally {
            FtpClientUtil.closeFTPConnect(ftpClient);
        }

        // 填充下载结果
        downloadResult.setStrategyId(jobEntryFtpPlusParamsDO.getStrategyId());
        // Runs after both the success and the exception branch, so downloadResult is filled and
        // published even when syncing threw.
        downloadResult.setJobId(jobEntryFtpPlusParamsDO.getJobId());
        logDebug("downloadResult: " + downloadResult.toString());

        // 更新至父job的作用域
        Map<String, Object> map = this.parentJob.getExtensionDataMap();
        // The parent job's extension map makes these values readable by whatever else runs in that
        // job after this entry.
        map.put("downloadResult", downloadResult);
        map.put("keywordAbsDirectory", jobEntryFtpPlusParamsDO.getKeywordAbsDirectory());
        map.put("keySwitch", jobEntryFtpPlusParamsDO.getKeySwitch());

        // 写下载结果
        writeDownloadResultToFile();

        // 卸载关键词过滤模块
        unloadKeywordFilterModule();

        // 计算花费时间 && 统计信息
        long elapsedTimeNs = System.nanoTime() - startTime;
        // Nanoseconds to seconds, e.g. 2,500,000,000 ns gives 2.5 s.
        double sec = 1.0 * elapsedTimeNs / 1000000000.0;
        logDebug("Job.execute elapsedTime(s): sec " + sec);
        // threadNumber is assigned only in multiThreadHandle, so in single-thread mode this logs
        // whatever value the field already held.
        logDebug("Job.execute 并发线程数: " + threadNumber);
        logDebug("Job.execute 成功下载总大小: " + StrUtil.stringify(bytesFilesRetrieved.longValue()));
        // Bytes divided by seconds, e.g. 10,485,760 bytes over 2.5 s logs 4,194,304 per second.
        logDebug("Job.execute 平均每秒下载大小: " + StrUtil.stringify((long) (bytesFilesRetrieved.longValue() / sec)) + "/s");
        logDebug("Job.execute 成功下载总文件数: " + nrFilesRetrieved);
        // Dividing a long by the double sec gives a fractional rate, e.g. 5 files over 2.5 s gives
        // 2.0.
        logDebug("Job.execute 平均每秒下载文件数: " + (nrFilesRetrieved.longValue() / sec));
        logBasic("结束");
        return result;
    }

    /**
     * 参数校验
     */
    private boolean paramsCheck() {
        // The JSON parse produced no object, so there is nothing to check further.
        if (jobEntryFtpPlusParamsDO == null) {
            log.logError("参数为空");
            return false;
        }
        // Every other check is left to the inherited common validation.
        return commonParamsCheck();
    }

    /**
     * 连接失败时，将类型为0的文件记为失败并输出统计信息
     */
    private void checkFail(LogChannelInterface logger, List<FileInfo> ftpFileList) {

        // Nothing was transferred, so all counters in the summary are fixed at zero.
        StringBuffer message = new StringBuffer("totalCount: 0, successCount: 0, totalBytes: 0, successBytes: 0");
        // Capacity is the whole list, an upper bound because only some entries are added.
        List<Progress.FileItem> failList = Lists.newArrayListWithCapacity(ftpFileList.size());
        ftpFileList.forEach(item -> {
            // Only entries of type 0 are reported; entries of other types are left out of
            // failList.
            if (item.getType() == 0) {
                Progress.FileItem fileItem = new Progress.FileItem(item.getName(), "upload file failed",
                    item.getRelativePath(), item.getSize(), item.getTime(), 1, item.getIncrementType());
                failList.add(fileItem);
            }
        });
        message.append(", failList: ").append(JSON.toJSONString(failList));
        logBasic(message.toString());

        // execute returns right after this call, so the end marker is logged here.
        logBasic("结束");
    }

    /**
     * 单线程文件下载
     * 
     * @param ftpClient
     *            FTP客户端
     * @param params
     *            任务参数
     * @param absoluteLocalDirectory
     *            本地存放路径
     * @param fileInfo
     *            待下载文件
     * @param progress
     *            下载进度
     * @return 是否成功
     */
    private Boolean downloadFileFromFtp(FTPClient ftpClient, JobEntryFtpPlusParamsDO params, String absoluteLocalDirectory, FileInfo fileInfo, Progress progress) {

        // step为2的文件直接跳过下载，计为成功
        if (fileInfo.getStep() == 2) {
            // Step-2 entries count as success with their full size and are added to the result
            // filenames without any transfer.
            progress.setSuccessCount(progress.getSuccessCount() + 1);
            progress.setSuccessBytes(progress.getSuccessBytes() + fileInfo.getSize());
            addFilenameToResultFilenames(fileInfo);
            return true;
        }

        // Checked per file because one connection serves the whole loop and may drop partway
        // through.
        if (!ftpClient.isConnected() || !ftpClient.isAvailable()) {
            logError("FTP链接不可用");
            // ftpClient无法链接或不可用，跳过此文件
            return false;
        }
        String filePath = fileInfo.getRelativePath();
        if (StringUtils.isBlank(absoluteLocalDirectory) || StringUtils.isBlank(filePath)) {
            logError("本地目录或FTP目录不存在");
            return false;
        }

        // 获取父链接的文件目录
        String ftpFileDir = params.getSourceDirectory();
        logDebug("ftpFileDir: " + ftpFileDir);
        OutputStream out = null;
        InputStream in = null;
        try {

            FTPFile ftpFile = null;
            // The remote path is plain concatenation, so the separator must come from one side,
            // e.g. "/data/" + "a/b.txt" gives "/data/a/b.txt".
            String ftpFilePath = ftpFileDir.concat(filePath);

            // 获取相对目录下的文件时，出现错误，原因是FTP把它认为是目录，而某些服务器在切换目录的时候会去掉目录名称的末尾空白符
            // 如果发现目录名称带有空白符，则用另一种方式获取文件对象

            if (ftpFilePath.contains(" ")) {
                // 截取最后一个/之前的部分
                String path = ftpFilePath.substring(0, ftpFilePath.lastIndexOf("/"));
                // 截取最后一个/的后一个开始
                String fileName = ftpFilePath.substring(ftpFilePath.lastIndexOf("/") + 1);

                // For "/data/my dir/b.txt" this changes to "/data/my dir" and lists it, then
                // matches "b.txt" by exact name.
                ftpClient.changeWorkingDirectory(path);
                FTPFile ftpFiles[] = ftpClient.listFiles();
                for (FTPFile file : ftpFiles) {
                    if (file.getName().equals(fileName)) {
                        ftpFile = file;
                        break;
                    }
                }
            } else {

                // Listing a file path returns that file's own entry; only the first entry is used.
                FTPFile[] ftpFiles = ftpClient.listFiles(ftpFilePath);

                if (ftpFiles != null && ftpFiles.length >= 1) {
                    ftpFile = ftpFiles[0];// 这里只取一个
                }
            }

            // 找不到文件时不下载
            if (ftpFile == null || !ftpFile.isFile()) {
                // A missing remote file or a directory returns true, so the caller counts it as
                // retrieved although nothing was written.
                return true;
            }

            File localFile = new File(absoluteLocalDirectory, filePath);
            // Canonical paths resolve "..", so with target "/out" a relative path "../etc/x"
            // resolves to "/etc/x" and is refused.
            if (!isWithinDirectory(new File(absoluteLocalDirectory), localFile)) {
                logError("本地文件路径超出本地目录，路径：" + filePath);
                return false;
            }
            // Relative paths may contain subdirectories, so missing local parents are created
            // before the output stream is opened.
            if (!localFile.getParentFile().exists()) {
                localFile.getParentFile().mkdirs();
            }

            // 切换到填写的目录中进行传送
            String postFileName;
            String workDir = ftpFileDir;
            // For "a/b.txt" the working directory becomes "/data/a"; without a slash it stays the
            // source directory. The retrieve below then uses only the bare file name.
            if (filePath.indexOf("/") >= 0) {
                workDir = ftpFilePath.substring(0, ftpFilePath.lastIndexOf("/"));
            }
            ftpClient.changeWorkingDirectory(workDir);

            // 执行本次下载动作
            out = new FileOutputStream(localFile);

            // The local file is opened, and truncated if it exists, before the server is asked for
            // the data.
            postFileName = ftpFile.getName();
            in = ftpClient.retrieveFileStream(postFileName);

            // Copying from the server stream to the local file, along with progress tracking, is
            // left to the inherited monitorStreamDownload.
            monitorStreamDownload(fileInfo, progress, in, out);

            // 记录进度
            logBasic("[download monitor]:" + JSON.toJSONString(progress.extractDownladMonitorInfo()));

            // After retrieveFileStream the server's final transfer reply has to be read; false
            // means the transfer was not confirmed. That failure is not added to failList.
            if (!ftpClient.completePendingCommand()) {
                // 下载失败
                IOUtils.closeQuietly(in);
                return false;
            }

        } catch (IOException e) {
            // Only IOExceptions are recorded in failList here, with status 1 and increment type 1;
            // other exceptions propagate to execute.
            logError("文件下载发生异常，路径：" + filePath + "，原因：" + e);
            progress.setFailCount(progress.getFailCount() + 1);
            progress.getFailList()
                .add(new Progress.FileItem(filePath,
                    "download fail happened exception, detail:" + e.getMessage(),
                    fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 1, 1));
            return false;
        } finally {
            // Runs on every path in the try, including the early returns, so neither stream stays
            // open.
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
        }

        return true;
    }

    /**
     * 多线程文件下载
     * 
     * @param ftpClientPool
     *            FTP客户端连接池
     * @param absoluteLocalDirectory
     *            本地存放路径
     * @param fileInfo
     *            待下载文件
     * @return 是否成功
     */
    private Boolean downloadFileFromFtpMultiThread(GenericObjectPool<FTPClient> ftpClientPool,
        String absoluteLocalDirectory, FileInfo fileInfo) {

        // Step-2 entries only add their size to the shared byte counter; no Progress object exists
        // on this path.
        if (fileInfo.getStep() == 2) {
            addBytesFilesRetrieved(fileInfo.getSize());
            return true;
        }

        FTPClient ftpClient = null;
        try {
            // From here on the borrowed client must go back to the pool on every path: the early
            // checks return it explicitly and the finally block covers the rest.
            ftpClient = ftpClientPool.borrowObject(); // get an ftpClient from pool
        } catch (Exception e) {
            e.printStackTrace();
            logError("FTP链接不可用，原因：" + e);
            return false;
        }

        if (!ftpClient.isConnected() || !ftpClient.isAvailable()) {
            logError("FTP链接不可用");
            // ftpClient无法链接或不可用，跳过此文件
            ftpClientPool.returnObject(ftpClient);
            return false;
        }
        String filePath = fileInfo.getRelativePath();
        if (StringUtils.isBlank(absoluteLocalDirectory) || StringUtils.isBlank(filePath)) {
            logError("本地目录或FTP目录不存在");
            ftpClientPool.returnObject(ftpClient);
            return false;
        }

        // 获取父链接的文件目录
        String ftpFileDir = jobEntryDownloadParams.getSourceDirectory();
        logDebug("ftpFileDir: " + ftpFileDir);
        OutputStream out = null;
        InputStream in = null;
        try {

            FTPFile ftpFile = null;
            // Path resolution, the space handling and the local path check below follow the same
            // steps as in the single-thread version.
            String ftpFilePath = ftpFileDir.concat(filePath);

            // 获取相对目录下的文件时，出现错误，原因是FTP把它认为是目录，而某些服务器在切换目录的时候会去掉目录名称的末尾空白符
            // 如果发现目录名称带有空白符，则用另一种方式获取文件对象

            if (ftpFilePath.contains(" ")) {
                // 截取最后一个/之前的部分
                String path = ftpFilePath.substring(0, ftpFilePath.lastIndexOf("/"));
                // 截取最后一个/的后一个开始
                String fileName = ftpFilePath.substring(ftpFilePath.lastIndexOf("/") + 1);

                ftpClient.changeWorkingDirectory(path);
                FTPFile ftpFiles[] = ftpClient.listFiles();
                for (FTPFile file : ftpFiles) {
                    if (file.getName().equals(fileName)) {
                        ftpFile = file;
                        break;
                    }
                }
            } else {

                FTPFile[] ftpFiles = ftpClient.listFiles(ftpFilePath);

                if (ftpFiles != null && ftpFiles.length >= 1) {
                    ftpFile = ftpFiles[0];// 这里只取一个
                }
            }

            // 找不到文件时不下载
            if (ftpFile == null || !ftpFile.isFile()) {
                // Reported as success for a missing file or a directory, and the finally block
                // still returns the client.
                return true;
            }

            File localFile = new File(absoluteLocalDirectory, filePath);
            if (!isWithinDirectory(new File(absoluteLocalDirectory), localFile)) {
                logError("本地文件路径超出本地目录，路径：" + filePath);
                return false;
            }
            if (!localFile.getParentFile().exists()) {
                localFile.getParentFile().mkdirs();
            }

            // 切换到填写的目录中进行传送
            String postFileName;
            String workDir = ftpFileDir;
            if (filePath.indexOf("/") >= 0) {
                workDir = ftpFilePath.substring(0, ftpFilePath.lastIndexOf("/"));
            }
            ftpClient.changeWorkingDirectory(workDir);

            // 执行本次下载动作
            out = new FileOutputStream(localFile);

            postFileName = ftpFile.getName();
            in = ftpClient.retrieveFileStream(postFileName);

            // This overload takes no Progress; results are merged from each FileInfo afterwards.
            monitorStreamDownload(fileInfo, in, out);

            if (!ftpClient.completePendingCommand()) {
                // 下载失败
                IOUtils.closeQuietly(in);

                return false;
            }

        } catch (IOException e) {
            logError("文件下载发生异常，路径：" + filePath + "，原因：" + e);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            // Every path that got past the borrow returns the client here, so the pool is not
            // drained.
            ftpClientPool.returnObject(ftpClient); // return this ftpClient to pool
        }
        return true;
    }

    /**
     * 根据FTP文件列表同步本地文件夹
     * 
     * @param ftpClient
     *            FTP客户端
     * @param params
     *            任务参数
     * @param relativePathList
     *            待同步的FTP文件列表
     * @param progress
     *            下载进度
     */
    public void syncLocalDirByFtpFileList(FTPClient ftpClient, JobEntryFtpPlusParamsDO params,
        List<FileInfo> relativePathList, Progress progress) throws KettleException {

        // If the connection is unusable the method returns quietly without summary output, and
        // execute still reports success.
        if (!ftpClient.isConnected() || !ftpClient.isAvailable()) {
            logError("FTP链接不可用");
            // ftpClient无法链接或不可用，不做同步
            return;
        }

        String localSyncFileDir = params.getTargetDirectory();

        logDebug("ftp server directory file count: " + relativePathList.size() + ", file: " + JSON.toJSONString(relativePathList));

        // 1. 根据文件列表初始化进度并处理本地目录
        List<FileInfo> fileInfoList = params.getFileInfoList();
        // Totals come from params.getFileInfoList(), while the loop below walks relativePathList;
        // execute passes the same list for both.
        ProgressUtil.getProgressByFileList(fileInfoList, progress);
        // Local directories are prepared, and deletions handled, before any download starts.
        mkdirAndDeleteHandle(progress, localSyncFileDir, fileInfoList);

        // 2. 按配置选择多线程或单线程下载
        if (jobEntryDownloadParams.getMultiThreadDownload() != null && jobEntryDownloadParams.getMultiThreadDownload()) {
            
            // The multi-thread path opens its own pooled connections.
            multiThreadHandle(fileInfoList, progress, localSyncFileDir, ftpClient);

        } else {

            // 3. 文件下载
            for (FileInfo fileInfo : relativePathList) {

                // Entries rejected here skip both the download and afterDownloadHandle.
                if (!checkFileInfoForDownload(fileInfo)) {
                    continue;
                }
                logDebug("ready to download, file: " + fileInfo.getRelativePath());
                Boolean successDownload = downloadFileFromFtp(ftpClient, params, localSyncFileDir, fileInfo, progress);
                if (successDownload) {
                    // The retrieved-file counter rises only on success, including step-2 and
                    // missing-file cases.
                    updateRetrievedFiles();
                }
                // Called for failures too, so each file's outcome reaches the shared post-download
                // handling.
                afterDownloadHandle(progress, fileInfo, successDownload);
            }
        }

        // failList and filterList are appended only when non-empty.
        StringBuffer message = new StringBuffer(String.format(
            "totalCount: %d, successCount: %d, totalBytes: %d, successBytes: %d",
            progress.getTotalCount(), progress.getSuccessCount(), progress.getTotalBytes(), progress.getSuccessBytes()));

        if (!progress.getFailList().isEmpty()) {
            message.append(", failList: ").append(JSON.toJSONString(progress.getFailList()));
        }
        if (!progress.getFilterList().isEmpty()) {
            message.append(", filterList: ").append(JSON.toJSONString(progress.getFilterList()));
        }
        logBasic(message.toString());

    }

    /**
     * 多线程处理任务入口
     */
    private void multiThreadHandle(List<FileInfo> fileInfoList, Progress progress, String localSyncFileDir,
        FTPClient ftpClient) {

        // Twice the processor count, e.g. 8 processors give 16 threads; the field keeps it for the
        // statistics log in execute.
        final int threadNumber = Runtime.getRuntime().availableProcessors() << 1;
        this.threadNumber = threadNumber;

        // Clients are created by the factory from the current parameters; this pool is separate
        // from the connection opened in execute.
        GenericObjectPool<FTPClient> ftpClientPool = new GenericObjectPool<FTPClient>(
            new FtpClientFactory(jobEntryFtpPlusParamsDO));

        final ExecutorService executor = Executors.newFixedThreadPool(threadNumber);

        int taskNumber = fileInfoList.size();
        long multiThreadStartTime = System.nanoTime();

        // Sized to the whole list; slots for entries rejected below stay null, so the array can be
        // sparse.
        CompletableFuture<Boolean>[] completableFutures = new CompletableFuture[taskNumber];

        for (int i = 0; i < fileInfoList.size(); i++) {
            final FileInfo fileInfo = fileInfoList.get(i);
            if (!checkFileInfoForDownload(fileInfo)) {
                continue;
            }
            // Only the download runs on the executor. Each later thenApply stage returns false at
            // once if the previous stage failed, so the chain stops at the first failing phase.
            // Each phase sets currentPhase and records its outcome in phaseResultMap.
            CompletableFuture<Boolean> completableFuture = completableFutures[i] = CompletableFuture.supplyAsync(() -> {
                fileInfo.setCurrentPhase(PhaseEnum.DOWNLOAD);
                Boolean result = downloadFileFromFtpMultiThread(ftpClientPool, localSyncFileDir, fileInfo);
                if (result) {
                    fileInfo.getPhaseResultMap().put(PhaseEnum.DOWNLOAD, true);
                    updateRetrievedFiles();
                } else {
                    fileInfo.getPhaseResultMap().put(PhaseEnum.DOWNLOAD, false);
                }
                return result;
            }, executor).thenApply(new Function<Boolean, Boolean>() {

                // 文件检查
                @Override
                public Boolean apply(Boolean successDownload) {
                    if (!successDownload) {
                        return false;
                    }
                    // The type check runs only after a successful download.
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
                // 病毒检测
                @Override
                public Boolean apply(Boolean isNextStep) {
                    if (!isNextStep) {
                        return false;
                    }
                    // Virus detection runs only if the type check passed.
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
                // 关键词过滤
                @Override
                public Boolean apply(Boolean isNextStep) {
                    if (!isNextStep) {
                        return false;
                    }
                    // Keyword filtering is the last phase; its result is the future's final value.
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
            // This only logs. The stored future is the chain itself, so monitoring does not wait
            // on the logging, and a thrown exception shows up as a null result.
            completableFuture.whenComplete((result, exception) -> {

                logDebug(String.format("文件: %s 处理完成, result: %s", fileInfo.getName(), result));
            });
        }
        // Waits on the futures before merging, so resultCombine sees every file's phase results.
        completableFutureMonitor(multiThreadStartTime, completableFutures);

        // 结果合并
        resultCombine(fileInfoList, progress);

        // The executor and pool are released only after monitoring and merging finish.
        executor.shutdown();
        ftpClientPool.close();
    }

    /**
     * 判断文件是否位于指定目录之内
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        // Canonical paths resolve "." and "..", so the check compares real locations rather than
        // spellings.
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator stops sibling names from matching, e.g. base "/out" gives prefix
        // "/out/", so "/out2/a.txt" fails and "/out/a.txt" passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}

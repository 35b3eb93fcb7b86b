/*
 * Uploads a configured list of files and folders to an FTP server as a Pentaho job entry,
 * reporting failure through the returned Result. execute checks the parameters, connects and logs
 * in through FtpClientUtil, moves to the remote directory and then hands the open client to
 * uploadFilesByFtpFileList. That method walks jobEntryUploadParams' file list and uses each
 * entry's type and increment type to decide whether to create or enter directories, remove a
 * folder, or upload the file through the inherited uploadFile. Each handled entry is added to
 * progress's success list. The FTP working directory is state shared across loop iterations, so it
 * is reset to the remote root after any entry whose path contains "/". The overrides at the end
 * supply the FTP operations for the untyped connection object the base class passes around.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpputplus;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.AbstractFileUploadCommonJobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryUploadParams;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FtpClientUtil;

/**
 * FTP文件上传
 */

@JobEntry(
        id = "JobEntryFtpPutPlus",
        i18nPackageName = "org.pentaho.di.sdk.myplugins.jobentries.ftpputplus",
        name = "JobEntryFtpPutPlus.Name",
        description = "JobEntryFtpPutPlus.TooltipDesc",
        categoryDescription = "i18n:org.pentaho.di.job:JobCategory.Category.FileTransfer",
        documentationUrl = "JobEntryFtpPutPlus.DocumentationURL",
        casesUrl = "JobEntryFtpPutPlus.CasesURL",
        forumUrl = "JobEntryFtpPutPlus.ForumURL"
)
@Getter
@Setter
@ToString
public class JobEntryFtpPutPlus extends AbstractFileUploadCommonJobEntry {

    /**
     * Holds the runtime class name; Lombok generates its getter and setter along with the others.
     */
    private String className = getClass().getName();

    @Override
    protected Class<? extends JobEntryUploadParams> getConfigClass() {
        // Supplies the FTP-specific params class, which adds client mode and control encoding to
        // the shared upload settings.
        return JobEntryFtpPutPlusParamsDO.class;
    }

    @Override
    public Result execute(Result preResult, int nr) {
        logBasic("开始");
        // result is the same object as preResult, so every change below also changes the caller's
        // previous result.
        Result result = preResult;
        result.setResult(false);

        if (!paramsCheck()) {
            logBasic("结束");
            result.setNrErrors(1L);
            return result;
        }
        // A null client means the connection could not be made, so there is nothing to close on
        // this path.
        FTPClient ftpClient = FtpClientUtil.connectFtpServer(log, jobEntryUploadParams);
        if (ftpClient == null) {
            logError("FTP连接失败");
            checkFail();
            result.setNrErrors(1L);
            return result;
        }

        // The client is closed by hand here because the try/finally that closes it starts only
        // below.
        if (ftpClient.getReplyCode() == FTPReply.NOT_LOGGED_IN) {
            logError("请检查FTP账号密码是否正确");
            checkFail();
            // Setting the count on preResult also sets it on result, since both names refer to one
            // object.
            preResult.setNrErrors(1L);
            FtpClientUtil.closeFTPConnect(ftpClient);
            return result;
        }

        try {
            // Returns from inside this try still pass through the finally block, which closes the
            // connection.
            if (!ftpClient.isConnected() || !ftpClient.isAvailable()) {
                logError("FTP链接不可用");
                checkFail();
                result.setNrErrors(1L);
                return result;
            }

            if (!ftpClient.changeWorkingDirectory(jobEntryUploadParams.getRemoteDirectory())) {
                logError("切换FTP服务器目录失败，请检查路径或编码问题。路径：" + jobEntryUploadParams.getRemoteDirectory());
                checkFail();
                result.setNrErrors(1L);
                return result;
            }
            try {
                // Runs before the loop, which then appends each handled entry to progress's
                // success list.
                getProgressByFileList();
                uploadFilesByFtpFileList(ftpClient);
            } catch (Exception e) {
                logError("上传文件发生异常，原因：" + e.getMessage());
                result.setNrErrors(1L);
                return result;
            }
            result.setNrErrors(0L);
            result.setResult(true);
        } catch (IOException e) {
            result.setNrErrors(1L);
            logError("传输文件流异常，原因：" + e.getMessage());
        } finally {
            FtpClientUtil.closeFTPConnect(ftpClient);
        }
        logBasic("结束");
        return result;
    }


    /**
     * 上传文件
     *
     * @param ftpClient    连接
     * @throws IOException 异常
     */
    protected void uploadFilesByFtpFileList(FTPClient ftpClient) throws IOException {

        // The local root must exist and be a directory; otherwise the method logs the problem and
        // returns without uploading anything.
        File uploadFile = new File(jobEntryUploadParams.getLocalDirectory());
        if (!uploadFile.exists()) {
            logError("本地待上传文件夹不存在，路径：" + uploadFile.getPath());
            return;
        }

        if (!uploadFile.isDirectory()) {
            logError("本地待上传文件夹不是目录，路径：" + uploadFile.getPath());
            return;
        }

        // 遍历文件列表上传
        List<FileInfo> fileList = jobEntryUploadParams.getFtpFileList();
        for (FileInfo fileInfo : fileList) {
            String filePath = fileInfo.getRelativePath();

            // A "/" in the relative path means the entry sits in a subdirectory that the server
            // must enter before the entry is handled.
            boolean containsDir = filePath.contains("/");
            //1、3：进入上层目录，为1时创建目录
            if ((1 == fileInfo.getIncrementType()) || (3 == fileInfo.getIncrementType())) {
                if (containsDir) {
                    //逐级进入上层目录
                    String[] fileDirs = filePath.split("/");
                    // Stops before the last segment, which is the entry itself, and skips empty
                    // segments. For example, "/a/b/c.txt" splits into "", "a", "b", "c.txt", so
                    // the loop enters only a and then b. makeDirectory's result is ignored, so
                    // folders that already exist do not stop the descent.
                    for (int i = 0; i < fileDirs.length - 1; i++) {
                        if (StringUtils.isNotEmpty(fileDirs[i])) {
                            if (1 == fileInfo.getIncrementType()) {
                                ftpClient.makeDirectory(fileDirs[i]);
                            }
                            ftpClient.changeWorkingDirectory(fileDirs[i]);
                        }
                    }
                    logDebug("current working directory: " + ftpClient.printWorkingDirectory());

                    //文件夹：创建后回到远程根目录
                    if (1 == fileInfo.getType()) {
                        // For a nested folder, the last segment is created under both increment
                        // types 1 and 3, and success is recorded with increment type 1.
                        ftpClient.makeDirectory(fileDirs[fileDirs.length - 1]);
                        ftpClient.changeWorkingDirectory(jobEntryUploadParams.getRemoteDirectory());
                        progress.getSuccessList().add(new FileInfo(1, fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 1));
                        logDebug("current working directory: " + ftpClient.printWorkingDirectory());

                        continue;
                    }
                } else {
                    // A top-level folder is created and recorded only for increment type 1; with
                    // type 3 it is skipped without being recorded.
                    if (1 == fileInfo.getType()) {
                        if (1 == fileInfo.getIncrementType()) {
                            ftpClient.makeDirectory(filePath);
                            progress.getSuccessList().add(new FileInfo(1, fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 1));
                        }
                        continue;
                    }
                }
            }

            //2：删除
            if (2 == fileInfo.getIncrementType()) {
                // Folders are removed through FtpClientUtil and recorded with increment type 2
                // without reaching the upload code.
                if (1 == fileInfo.getType()) {
                    FtpClientUtil.removeDir(log, ftpClient, filePath);
                    progress.getSuccessList().add(new FileInfo(1, fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 2));
                    continue;
                }
                if ((0 == fileInfo.getType()) && containsDir) {
                    //进入文件所在目录
                    String fileDir = StringUtils.removeStart(filePath.substring(0, filePath.lastIndexOf("/")), "/");
                    if (StringUtils.isNotEmpty(fileDir)) {
                        ftpClient.changeWorkingDirectory(fileDir);
                    }
                }
            }

            // 切换本地工作目录 处理文件级别
            String localDirectory = jobEntryUploadParams.getLocalDirectory();
            // 1、切换成功目录 2、keySwitch开关 3、符合关键字
            if ((Boolean) parentJob.getExtensionDataMap().get("keySwitch") && fileInfo.getSuccessKeywordFilter()) {
                localDirectory = fileInfo.getKeywordLocalDirectory();
            }
            // Paths are joined by plain concatenation, so the relative path must carry its own
            // leading separator. For example, "/data" plus "/a/b.txt" gives "/data/a/b.txt".
            File localFile = new File(localDirectory + filePath);
            boolean flag = uploadFile(ftpClient, localFile, fileInfo, null);
            // Only uploads that return true are recorded, copying the entry's type and increment
            // type unchanged.
            if (flag) {
                progress.getSuccessList().add(new FileInfo(fileInfo.getType(), fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), fileInfo.getIncrementType()));
            }

            if (containsDir) {
                // Undoes the directory descent so the next entry starts from the remote root.
                ftpClient.changeWorkingDirectory(jobEntryUploadParams.getRemoteDirectory());
                logDebug("current working directory: " + ftpClient.printWorkingDirectory());
            }

        }

        // Runs once after the whole list has been processed.
        printUploadProcess();
    }

    @Override
    protected boolean checkFileExist(Object conn, String fileName) throws Exception {
        return FtpClientUtil.checkFileExist((FTPClient) conn, fileName);
    }

    @Override
    protected void afterUploadHandle(Object conn) throws IOException {
        // Only a started transfer (reply 1xx) has a final reply to read; a refused STOR has
        // replied already. False means the server did not end the transfer with a positive
        // completion.
        FTPClient ftpClient = (FTPClient) conn;
        if (FTPReply.isPositivePreliminary(ftpClient.getReplyCode()) && !ftpClient.completePendingCommand()) {
            throw new IOException(ftpClient.getReplyString().trim());
        }
    }

    @Override
    protected OutputStream getOutPutStream(Object conn, String fileName) throws IOException {
        // Starts a STOR for the name relative to the current working directory; commons-net
        // returns null when the data connection cannot be opened.
        return ((FTPClient) conn).storeFileStream(fileName);
    }

    @Override
    protected boolean deleteFile(Object conn, String fileName) throws Exception {
        // True only when the server confirms the deletion of the name relative to the current
        // working directory.
        return ((FTPClient) conn).deleteFile(fileName);
    }

}

/*
 * Uploads a prepared file list from local disk to an SMB share as a job entry. execute checks the
 * parameters, builds the list with getProgressByFileList, then runs uploadFilesByFileList,
 * reporting failure if anything throws. For each listed entry it opens an SmbFile for the remote
 * directory plus the relative path. Incremental directory entries are created or deleted on the
 * share, and every other entry goes through the inherited uploadFile. The overridden hooks receive
 * that SmbFile as their untyped connection. The inherited result, progress and
 * jobEntryUploadParams hold the state shared across these steps.
 */
package org.pentaho.di.sdk.myplugins.jobentries.smbput;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.di.core.Result;
import org.pentaho.di.core.annotations.JobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.AbstractFileUploadCommonJobEntry;
import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryUploadParams;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FileInfo;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.Progress;
import org.pentaho.di.sdk.myplugins.jobentries.smbcommon.SmbUtil;

@JobEntry(id = "JobEntrySmbPut"
        , name = "JobEntrySmbPut.Name"
        , description = "JobEntrySmbPut.TooltipDesc"
        , categoryDescription = "i18n:org.pentaho.di.job:JobCategory.Category.FileTransfer"
        , i18nPackageName = "org.pentaho.di.sdk.myplugins.jobentries.smbget"
        // 文档地址
        , documentationUrl = "JobEntrySmbPut.DocumentationURL"
        , casesUrl = "JobEntrySmbPut.CasesURL"
        // 论坛地址
        , forumUrl = "JobEntrySmbPut.ForumURL"
)
public class JobEntrySmbPut extends AbstractFileUploadCommonJobEntry {

    @Override
    protected Class<? extends JobEntryUploadParams> getConfigClass() {
        return JobEntrySmbPutParamsDO.class;
    }

    public Result execute(Result preResult, int nr) {
        // The incoming result object itself is modified and returned. It is marked failed first so
        // that every early return below reports failure.
        result = preResult;
        result.setResult(false);

        logBasic("开始");

        // 参数检查
        if (!paramsCheck()) {
            logBasic("结束");
            // A failed parameter check counts as exactly one error, and no listing or upload is
            // attempted.
            result.setNrErrors(1);
            return result;
        }

        // Exceptions from listing or uploading are logged, not rethrown; the entry then reports
        // failure, as the FTP put entry does.
        try {
            // 获得所有smb要上传的文件列表
            getProgressByFileList();
            // 按文件列表上传到smb
            uploadFilesByFileList();
        } catch (Exception e) {
            logError("上传文件发生异常，原因：" + e.getMessage());
            result.setNrErrors(1);
            return result;
        }
        result.setNrErrors(0);
        result.setResult(true);

        logBasic("结束");
        return result;
    }

    /**
     * 根据已有的 fileList 上传文件
     */
    private void uploadFilesByFileList() {
        // One handle is kept across iterations so the previous file's handle is closed before the
        // next is opened, and the last is closed after the loop.
        SmbFile smbFile = null;
        for (FileInfo fileInfo : jobEntryUploadParams.getFtpFileList()) {
            // 远程目标文件完整路径
            String filePath = jobEntryUploadParams.getRemoteDirectory() + fileInfo.getRelativePath();
            try {
                // 连接smb客户端
                if (smbFile != null) {
                    smbFile.close();
                    smbFile = null;
                }
                // If this throws, smbFile is already null, so neither the next iteration nor the
                // final close touches a stale handle.
                smbFile = SmbUtil.getSmbFile(jobEntryUploadParams, filePath);
            } catch (Exception e) {
                logError("SMB连接失败，路径：" + filePath + "，原因：" + e.getMessage());
                // A connection failure only skips this entry: it is counted and added to the fail
                // list with its increment type, and the loop goes on with the rest.
                progress.setFailCount(progress.getFailCount() + 1);
                progress.getFailList().add(new Progress.FileItem(fileInfo.getName(), "smb connection failed", fileInfo.getRelativePath(), fileInfo.getSize(),
                        fileInfo.getTime(), 2, fileInfo.getIncrementType()));
                continue;
            }

            // 增量模式上传目录
            if (1 == fileInfo.getIncrementType() && 1 == fileInfo.getType()) {
                try {
                    smbFile.mkdirs();
                    progress.getSuccessList().add(new FileInfo(1, fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(),
                            fileInfo.getTime(), 1));
                } catch (SmbException e) {
                    logError("创建smb目录失败，路径：" + filePath + "，原因：" + e.getMessage());
                    progress.setFailCount(progress.getFailCount() + 1);
                    progress.getFailList().add(new Progress.FileItem(fileInfo.getName(), "create smb directory failed", fileInfo.getRelativePath(), fileInfo.getSize(),
                            fileInfo.getTime(), 2, fileInfo.getIncrementType()));
                }
                continue;
            }

            // 增量模式删除目录
            if (2 == fileInfo.getIncrementType() && 1 == fileInfo.getType()) {
                try {
                    smbFile.delete();
                    progress.getSuccessList().add(new FileInfo(1, fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(),
                            fileInfo.getTime(), 2));
                } catch (SmbException e) {
                    logError("删除smb目录失败，路径：" + filePath + "，原因：" + e.getMessage());
                    progress.setFailCount(progress.getFailCount() + 1);
                    progress.getFailList().add(new Progress.FileItem(fileInfo.getName(), "delete smb directory failed", fileInfo.getRelativePath(), fileInfo.getSize(),
                            fileInfo.getTime(), 2, fileInfo.getIncrementType()));
                }
                continue;
            }

            // 上传关键字处理
            String localDirectory = jobEntryUploadParams.getLocalDirectory();
            // The switch is read from the parent job's extension data as text.
            // Boolean.parseBoolean ignores case, so Boolean.TRUE, "true" and "TRUE" all enable it,
            // and a missing key disables it.
            Object keySwitch = parentJob.getExtensionDataMap().get("keySwitch");
            // 关键字上传功能开启且当前文件为匹配的关键字文件，取过滤文件夹中的地址
            if (keySwitch != null && Boolean.parseBoolean(keySwitch.toString()) && fileInfo.getSuccessKeywordFilter() != null
                    && fileInfo.getSuccessKeywordFilter()) {
                // A file that passed the keyword filter is read from its own keyword directory
                // instead of the configured local directory.
                localDirectory = fileInfo.getKeywordLocalDirectory();
            }

            // 文件上传
            File localFile = new File(localDirectory + fileInfo.getRelativePath());
            // Only a true return adds a success entry here; a false return adds nothing in this
            // method.
            boolean flag = uploadFile(smbFile, localFile, fileInfo, jobEntryUploadParams);
            if (flag) {
                progress.getSuccessList().add(new FileInfo(fileInfo.getType(), fileInfo.getName(), fileInfo.getRelativePath(), fileInfo.getSize(),
                        fileInfo.getTime(), fileInfo.getIncrementType()));
            }
        }

        if (smbFile != null) {
            smbFile.close();
        }

        // Printed once, after every entry has been tried.
        printUploadProcess();
    }

    @Override
    protected OutputStream getOutPutStream(Object conn, String fileName) throws IOException {
        // The stream writes to the path this SmbFile was opened with; fileName is not used.
        return ((SmbFile) conn).getOutputStream();
    }

    @Override
    protected boolean checkFileExist(Object conn, String fileName) throws Exception {
        // Existence is checked on the handle's own path; fileName is ignored.
        return ((SmbFile) conn).exists();
    }

    @Override
    protected Object isReconnection(Object conn, String fileName) throws Exception {
        // The URL path is "/share/dir/name/": getShareUrl ends every URL with "/".
        String filePath = StringUtils.strip(((SmbFile) conn).getURL().getPath(), "/");
        // Keeps the parent path and swaps in fileName. For example, "/share/dir/a.txt/" strips to
        // "share/dir/a.txt", is cut to "share/dir/" and becomes "share/dir/b.txt" for fileName
        // "b.txt".
        filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1).concat(fileName);
        return SmbUtil.getSmbFile(jobEntryUploadParams, filePath);
    }

    @Override
    protected boolean deleteFile(Object conn, String fileName) throws Exception {
        ((SmbFile) conn).delete();
        // delete signals failure by throwing, so reaching this line means the file was removed.
        return true;
    }

    @Override
    public String toString() {
        // Prints only the class name with empty parentheses, carrying no parameter values.
        StringBuilder sb = new StringBuilder();
        sb.append("JobEntrySmbPut(");
        sb.append(")");
        return sb.toString();
    }

}

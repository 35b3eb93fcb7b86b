/*
 * Shared base for file-download job entries: it keeps the entry's JSON settings in the job XML,
 * checks the connection settings, prepares local folders and processes each remote entry after
 * transfer. loadXML must run first, since almost every other method reads jobEntryDownloadParams,
 * and result must be set before commonParamsCheck or writeDownloadResultToFile can record a
 * failure. For each entry, mkdirAndDeleteHandle applies delete and folder entries,
 * monitorStreamDownload copies bytes while updating Progress, FileInfo and the shared LongAdder
 * totals, and afterDownloadHandle or resultCombine runs the suffix, virus and keyword checks in
 * that order, adding a downloaded file to downloadResult only when it passes them all.
 * initKeywordFilter must precede keywordFilter and unloadKeywordFilterModule releases the module
 * afterwards, while completableFutureMonitor polls and logs throughput as parallel downloads run.
 */
package org.pentaho.di.sdk.myplugins.jobentries.commons;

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
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;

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
 * 下载转储公共Job
 *
 */
public abstract class AbstractFileDownloadCommonJobEntry extends JobEntryBase implements Cloneable, JobEntryInterface {

    /**
     * JSON text of the entry's settings, saved to and read from the job XML; the setter only
     * stores the text, and jobEntryDownloadParams is parsed from it only in loadXML.
     */
    protected String configInfo = "{}";

    private static Class<?> PKG = AbstractFileDownloadCommonJobEntry.class; // for i18n purposes

    /**
     * Job result that failures are written into; it must be assigned before commonParamsCheck or
     * writeDownloadResultToFile runs, as both write to it on failure.
     */
    protected Result result;

    /**
     * Count of retrieved files, a LongAdder so several download threads can increment it at once;
     * resultCombine copies its total into Progress.
     */
    protected LongAdder nrFilesRetrieved = new LongAdder();

    /**
     * Running byte total added by both monitorStreamDownload overloads; completableFutureMonitor
     * divides it by elapsed seconds for the logged speed.
     */
    protected LongAdder bytesFilesRetrieved = new LongAdder();

    /**
     * Parsed settings; null until loadXML or the setter assigns them, and nearly every method
     * dereferences it.
     */
    protected JobEntryDownloadParams jobEntryDownloadParams;

    /**
     * Collects the FileInfo entries accepted by addFilenameToResultFilenames;
     * writeDownloadResultToFile serialises it as pretty-printed JSON.
     */
    protected FileDownloadResult downloadResult = new FileDownloadResult();

    /**
     * Keyword filter handle; created by initKeywordFilter only when the keyword switch is on, and
     * used by keywordFilter.
     */
    protected KeyWordsFilterTransaction keyWordsFilterTransaction;

    protected Integer threadNumber;

    @Override
    public String getXML() {
        // Appends configInfo as its own tag after the base entry XML so loadXML can read it back
        // by name.
        StringBuffer retval = new StringBuffer();
        retval.append( super.getXML() );
        retval.append( "      " ).append( XMLHandler.addTagValue( "configInfo", configInfo ) );
        return retval.toString();
    }

    public void loadXML( Node entryNode,
                         List<DatabaseMeta> databases, List<SlaveServer> slaveServers, Repository rep,
                         IMetaStore metaStore ) throws KettleXMLException {
        try {
            super.loadXML( entryNode, databases, slaveServers );
            configInfo = XMLHandler.getTagValue( entryNode, "configInfo" );
            // The stored JSON becomes jobEntryDownloadParams; any failure here or in the base load
            // is logged and rethrown as KettleXMLException with the cause kept.
            jobEntryDownloadParams = JSON.parseObject( configInfo, JobEntryDownloadParams.class );
        } catch ( Exception e ) {
            logError( "下载插件配置信息解析失败" );
            throw new KettleXMLException(
                    BaseMessages.getString( PKG, "JobEntryKettleUtil.UnableToLoadFromXml" ), e );
        }
    }

    protected void writeDownloadResultToFile() {
        logDebug( "writeDownloadResultToFile start!" );

        // Writing happens only when isOutputFile is explicitly true; null counts as false, and a
        // null resultPath skips the write without any log.
        if ( jobEntryDownloadParams.getIsOutputFile() != null && jobEntryDownloadParams.getIsOutputFile() ) {
            try {
                if ( jobEntryDownloadParams.getResultPath() != null ) {
                    // The path is plain string joining, e.g. resultPath "/r/", strategyId "7" and
                    // jobId "9" give "/r/7/9"; commons-io creates any missing parent folders when
                    // writing.
                    String outputFile = jobEntryDownloadParams.getResultPath() + jobEntryDownloadParams.getStrategyId() +
                            "/" + jobEntryDownloadParams.getJobId();
                    FileUtils
                            .writeStringToFile( new File( outputFile ), JSON.toJSONString( downloadResult,
                                    new SerializerFeature[]{ SerializerFeature.PrettyFormat } ), "UTF-8" );
                }
            } catch ( IOException e ) {
                // A write failure is logged and marks the job result as failed.
                logError( "下载结果文件写入失败", e );
                result.setNrErrors( result.getNrErrors() + 1 );
                result.setResult( false );
            }
        }

        logDebug( "writeDownloadResultToFile end!" );
    }

    protected void makeLocalDirByTargetDir() {
        logDebug( "makeLocalDirByTargetDir start!" );
        String absoluteLocalDirectory = jobEntryDownloadParams.getTargetDirectory();

        // A child named tmp is built only so getParentFile yields the target directory itself;
        // mkdirs then creates it together with any missing ancestors.
        File localFile = new File( absoluteLocalDirectory, "tmp" );
        // Create local folder if necessary
        if ( !localFile.getParentFile().exists() ) {
            localFile.getParentFile().mkdirs();
        }
        logDebug( "makeLocalDirByTargetDir start!" );
    }

    protected void addFilenameToResultFilenames( FileInfo fileInfo ) {
        logDebug( "addFilenameToResultFilenames start! fileInfo" + fileInfo.toString() );
        logDebug( "getResultFiles().put(filename: " + fileInfo.getName() );
        // Appends without de-duplication, so a FileInfo passed twice appears twice in the written
        // result.
        this.downloadResult.getListFileInfo().add( fileInfo );
    }

    protected void updateRetrievedFiles() {
        this.nrFilesRetrieved.increment();
    }

    protected void addBytesFilesRetrieved( long bytes ) {
        this.bytesFilesRetrieved.add( bytes );
    }

    /**
     * 初始化内容过滤
     *
     */
    protected boolean initKeywordFilter() {
        logDebug( "initKeywordFilter start!" );
        // getKeySwitch is unboxed, so it must be non-null; with the switch off no handle is
        // created and the method still reports success.
        if ( jobEntryDownloadParams.getKeySwitch() ) {
            keyWordsFilterTransaction = new KeyWordsFilterTransaction();
            // Module initialisation must come before loading the dictionary for keywordId; a -1
            // from either step returns false, and since the handle is already set,
            // unloadKeywordFilterModule will still call the uninit.
            if ( -1 == KeyWordsFilterTransaction.kwfTransactionInit( 4 ) ) {
                this.log.logError( "关键字过滤模块加载失败" );
                return false;
            }

            if ( -1 == KeyWordsFilterTransaction.kwfLoadDictFromDB( 4,
                    jobEntryDownloadParams.getKeywordId() ) ) {
                this.log.logError( "关键字过滤模块初始化字典失败" );
                return false;
            }
        }

        logDebug( "initKeywordFilter end!" );
        return true;
    }

    /**
     * 卸载关键字过滤模块
     *
     */
    protected void unloadKeywordFilterModule() {
        logDebug( "unloadKeywordFilterModule start!" );
        // Uninit runs when the switch is on or a handle exists, so a handle created earlier is
        // released even if the switch now reads false.
        if ( jobEntryDownloadParams.getKeySwitch() || keyWordsFilterTransaction != null ) {
            KeyWordsFilterTransaction.kwfTransactionUninit( 4 );
        }
        logDebug( "unloadKeywordFilterModule start!" );
    }

    /**
     * 病毒查杀
     *
     */
    protected boolean virusDetect( FileInfo fileInfo ) {
        // Returns true without touching the file when virus detection is off; otherwise the
        // verdict comes from the HTTP check on the file under the target directory.
        String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory(); // 此处获取的是存放文件的真实目录
        File localFile = new File( localSyncFileDir, fileInfo.getRelativePath() ); // 获取待检测文件绝对路径
        return !jobEntryDownloadParams.getVirusDetectionStatus() ||
                virusDetect( jobEntryDownloadParams.getVirusDetectionUrl(), jobEntryDownloadParams.getHttpToken(),
                        localFile.getPath() );
    }

    /**
     * 病毒查杀
     *
     */
    protected boolean virusDetect( String url, String token, String path ) {
        logDebug( "virusDetect start!" );
        String md5;
        // The MD5 is computed over the whole file; if it cannot be read the check returns false,
        // so the file counts as not passing.
        try ( InputStream input = new FileInputStream( path ) ) {
            md5 = DigestUtils.md5Hex( input );
        } catch ( IOException e ) {
            logError( "文件MD5计算失败", e.getMessage() );
            return false;
        }
        // 发送病毒查杀请求
        JSONObject param = new JSONObject() {
            {
                put( "path", path );
                put( "md5", md5 );
            }
        };
        // POSTs a JSON body with path and md5 plus the token header; an exception from the request
        // itself is not caught here and reaches the caller.
        JSONObject jsonObject =
                JSON.parseObject(
                        HttpUtil.createRequest( Method.POST, url )
                                .setSSLSocketFactory( DefaultSocketFactory.init() )
                                .header( "token", token )
                                .body( param.toJSONString() )
                                .execute()
                                .body() );
        // Any reply without code "1" or without a result key counts as not passing, e.g.
        // {"code":"0"} returns false just like an unreadable file.
        if ( jsonObject == null || !"1".equals( jsonObject.getString( "code" ) ) ||
                !jsonObject.containsKey( "result" ) ) {
            if ( jsonObject == null ) {
                logError( "调用病毒查杀接口失败" );
            } else {
                logError( "调用病毒查杀接口失败, 返回值:{0}", jsonObject.toJSONString() );
            }
            logDebug( "virusDetect end!" );
            return false;
        }
        // result为true表示文件有风险
        return !jsonObject.getBoolean( "result" );
    }

    /**
     * 处理删除类型的文件及文件夹
     *
     */
    protected void mkdirAndDeleteHandle( Progress progress, String localSyncFileDir, List<FileInfo> lists ) {
        // Entries that are neither deletes (incrementType 2) nor type 1 are left untouched here
        // for the download step; any entry whose path escapes localSyncFileDir, such as "../x", is
        // logged and skipped.
        for ( FileInfo fileInfo : lists ) {
            if ( !isWithinDirectory( localSyncFileDir, fileInfo.getRelativePath() ) ) {
                logError( "文件路径超出目标目录，路径：" + fileInfo.getRelativePath() );
                continue;
            }
            // 删除操作
            if ( 2 == fileInfo.getIncrementType() ) {
                // For type 0 entries a missing target counts the same as a successful delete, so
                // repeating a delete still adds its size to successBytes; a failed delete of an
                // existing path adds nothing but is still recorded with PRE_DOWNLOAD true.
                File deleteFile = new File( localSyncFileDir, fileInfo.getRelativePath() );
                if ( deleteFile.exists() ) {
                    // 删除文件
                    boolean flag = FileUtils.deleteQuietly( deleteFile );
                    if ( 0 == fileInfo.getType() && flag ) {
                        progress.setSuccessCount( progress.getSuccessCount() + 1 );
                        progress.setSuccessBytes( progress.getSuccessBytes() + fileInfo.getSize() );
                    }
                } else {
                    if ( 0 == fileInfo.getType() ) {
                        progress.setSuccessCount( progress.getSuccessCount() + 1 );
                        progress.setSuccessBytes( progress.getSuccessBytes() + fileInfo.getSize() );
                    }
                }
                fileInfo.getPhaseResultMap().put( PhaseEnum.PRE_DOWNLOAD, true );
                addFilenameToResultFilenames( fileInfo );
            } else if ( 1 == fileInfo.getType() ) {// 处理文件夹
                String dir = fileInfo.getRelativePath();
                // Folder entries create the folder with any missing parents and are recorded at
                // once, with no count or byte changes.
                File localDir = new File( localSyncFileDir, dir );
                if ( !localDir.exists() ) {
                    localDir.mkdirs();
                }
                fileInfo.getPhaseResultMap().put( PhaseEnum.PRE_DOWNLOAD, true );
                addFilenameToResultFilenames( fileInfo );
            }
        }
    }

    protected boolean keywordFilter( FileInfo fileInfo ) {
        logDebug( "keywordFilter start!" );
        // Returns true when the switch is off; with it on, only ERROR or BLOCK return false, so a
        // code other than REPLACE passes the file but leaves successKeywordFilter false.
        boolean success = true;
        // 内容过滤是否开启
        if ( jobEntryDownloadParams.getKeySwitch() ) {
            String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory(); // 此处获取的是存放文件的真实目录

            File localFile = new File( localSyncFileDir, fileInfo.getRelativePath() ); // 源文件绝对路径
            String filePath = fileInfo.getRelativePath();
            // The relative path must stay inside both the target folder and the keyword output
            // folder, because it is placed under each of them.
            if ( !isWithinDirectory( localSyncFileDir, filePath ) ||
                    !isWithinDirectory( jobEntryDownloadParams.getKeywordAbsDirectory(), filePath ) ) {
                logError( "文件路径超出目标目录，路径：" + filePath );
                fileInfo.setSuccessKeywordFilter( false );
                return false;
            }
            // 文件关键字过滤
            String dstFileName = jobEntryDownloadParams.getKeywordAbsDirectory() + filePath; // 关键字过滤之后将输出文件拷贝到此
            // Parent folders of the output file are created first so the filter has a place to
            // write its copy.
            File file = new File( dstFileName );
            // Create local folder if necessary
            if ( file.getParentFile() != null ) {
                if ( !file.getParentFile().exists() ) {
                    file.getParentFile().mkdirs();
                }
            }

            logDebug( "keywordFilter params: " + jobEntryDownloadParams.getKeywordId() + " localFile:  " +
                    localFile.getPath() + " DstFile: " + dstFileName + " action: " +
                    jobEntryDownloadParams.getFilterAction() );
            // 记录过滤时间
            long start = System.currentTimeMillis();
            // kwfProcessFileFilter:进行文件内容过滤
            int ret = keyWordsFilterTransaction
                    .kwfProcessFileFilter( 4,
                            jobEntryDownloadParams.getKeywordId(), localFile.getPath(), dstFileName,
                            jobEntryDownloadParams.getFilterAction(), 2 );
            long end = System.currentTimeMillis();
            logDebug( "execTime kwfProcessFileFilter file : " + localFile.getPath() + " " + ( end - start ) + "ms" );
            logDebug( "策略id:" + jobEntryDownloadParams.getStrategyId() + " kwfProcessFileFilter ret: " + ret );
            // successKeywordFilter is reset to false before the result is read, so only a REPLACE
            // result sets it and points keywordLocalDirectory at the filtered copy.
            fileInfo.setSuccessKeywordFilter( false );
            // 执行替换动作
            if ( KeyWordFilterResultEnum.REPLACE.value() == ret ) {
                fileInfo.setRelativePath( filePath );
                fileInfo.setSuccessKeywordFilter( true );
                // 内容过滤成功 且需要内容过滤才设置过滤的本地目录
                fileInfo.setKeywordLocalDirectory( jobEntryDownloadParams.getKeywordAbsDirectory() );
            }
            // 发生错误或阻断
            if ( KeyWordFilterResultEnum.ERROR.value() == ret || KeyWordFilterResultEnum.BLOCK.value() == ret ) {// 阻止放行
                success = false;
            }
        }

        logDebug( "keywordFilter end!" );
        return success;
    }

    /**
     * 下载完成文件执行的操作
     *
     */
    protected void afterDownloadHandle( Progress progress, FileInfo fileInfo, Boolean successDownload ) {
        // On success, successCount grows here but successBytes does not, since
        // monitorStreamDownload already added the bytes; the three checks then run in order, and
        // the first failure records one filter-list reason and skips the rest.
        JobEntryDownloadParams params = jobEntryDownloadParams;
        String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory(); // 此处获取的是存放文件的真实目录
        File localFile = new File( localSyncFileDir, fileInfo.getRelativePath() ); // 源文件绝对路径
        // 文件相对路径
        String filePath = fileInfo.getRelativePath();
        // 各阶段执行结果
        if ( successDownload ) {
            // 下载成功
            progress.setSuccessCount( progress.getSuccessCount() + 1 );
            logDebug( String
                    .format( "totalCount: %d, successCount: %d, totalBytes: %d, successBytes: %d",
                            progress.getTotalCount(), progress.getSuccessCount(), progress.getTotalBytes(),
                            progress.getSuccessBytes() ) );
            boolean isNextStep;
            // 如果下载成功 才进行文件安全格式检测 如果有开启文件安全格式检测，再进行文件安全格式检测
            if ( params.getSuffixBlackStatus() &&
                    !FileUtil.fileTypeCheck( localFile, params.getSuffixBlackList() ) ) {
                isNextStep = false;
                logDebug( "file suffix check is fail to pass, path:" + filePath );
                progress.getFilterList().add( new Progress.FileItem( filePath, "文件安全格式检测未通过" ) );
            } else {
                isNextStep = true;
            }
            // 文件安全格式检测通过，才会进行病毒查杀 如果有开启病毒查杀，再进行病毒查杀
            if ( isNextStep ) {
                // Here the virus flag is tested directly instead of through virusDetect(FileInfo),
                // with the same outcome.
                if ( params.getVirusDetectionStatus() &&
                        !virusDetect( params.getVirusDetectionUrl(), params.getHttpToken(),
                                localFile.getPath() ) ) {
                    isNextStep = false;
                    logDebug( "file virus detection is fail to pass, path:" + filePath );
                    progress.getFilterList().add( new Progress.FileItem( filePath, "病毒查杀未通过" ) );
                } else {
                    isNextStep = true;
                }
            }
            // 病毒查杀通过，才会进行关键字过滤
            if ( isNextStep ) {
                // keywordFilter may also set keywordLocalDirectory on fileInfo, and that value is
                // carried into the result.
                if ( keywordFilter( fileInfo ) ) {
                    isNextStep = true;
                } else {
                    isNextStep = false;
                    logDebug( "file content filter is fail to pass, path:" + filePath );
                    progress.getFilterList().add( new Progress.FileItem( filePath, "关键字过滤未通过" ) );
                }
            }
            // 关键字过滤通过，才会进行增加到执行结果返回中
            if ( isNextStep ) {
                addFilenameToResultFilenames( fileInfo );
            }
        } else {// 出错记录错误，并删除文件
            // A failed download adds a fail-list item and deletes any partial local file, but only
            // when its path stays inside the target folder, so a path like "../x" never deletes
            // anything outside it.
            logError( "文件下载失败，路径：" + filePath );
            progress.setFailCount( progress.getFailCount() + 1 ); // 累计下载失败的文件数
            progress.getFailList()
                    .add( new Progress.FileItem( filePath, "file download fail",
                            fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 1, 1 ) ); // 失败的文件列表

            // 如果下载失败，删除失败的文件
            if ( isWithinDirectory( localSyncFileDir, filePath ) ) {
                FileUtils.deleteQuietly( localFile );
            }
        }
    }

    /**
     * Both paths are made absolute and normalised, so ".." segments are resolved before comparing,
     * and startsWith compares whole path elements. Example: base "/data" with "a/../b" gives
     * "/data/b" and passes, "../etc/x" gives "/etc/x" and fails, and "../data2/x" fails too
     * because "data2" is not the element "data".
     */
    private static boolean isWithinDirectory( String baseDirectory, String relativePath ) {
        Path base = new File( baseDirectory, "." ).toPath().toAbsolutePath().normalize();
        Path target = new File( baseDirectory, relativePath ).toPath().toAbsolutePath().normalize();
        return target.startsWith( base );
    }

    /**
     * Copies the stream in 1 MiB chunks until end of stream without closing either stream; each
     * chunk updates Progress bytes, FileInfo bytes and the shared byte total, and both speeds are
     * bytes of this call divided by seconds since it started, e.g. 2 MiB after 0.5 s gives
     * 4,194,304 bytes per second.
     */
    protected void monitorStreamDownload( FileInfo fileInfo, Progress progress, InputStream in,
                                          OutputStream out ) throws IOException {
        int c;
        String fileName = fileInfo.getName();
        long localSize = 0L;
        long startTime = System.nanoTime();
        long monitorLogStartTime = System.currentTimeMillis();
        byte[] buffer = new byte[ 1024 * 1024 ];
        while ( ( c = in.read( buffer ) ) != -1 ) {
            out.write( buffer, 0, c );
            localSize += c;
            // 总传输大小设置
            progress.setSuccessBytes( progress.getSuccessBytes() + c );
            // 单个文件的传输大小
            fileInfo.setSuccessBytes( fileInfo.getSuccessBytes() + c );
            // 实时设置下载速度
            long elapsedTimeNs = System.nanoTime() - startTime; // 传输时间，单位纳秒
            double sec = elapsedTimeNs / 1e9; // 灌数据所耗时间(秒)
            // 监控页面显示下载速度设置
            progress.setSpeed( ( (double) localSize / sec ) );
            // 单个文件显示下载速度设置
            fileInfo.setSpeed( ( (double) localSize / sec ) );
            // 下载总大小
            addBytesFilesRetrieved( c );
            // 处理过程中时时打印下载速度信息
            logDebug( "文件: " + fileName + " 实时下载速度:" + StrUtil.stringify( progress.getSuccessBytes() ) );
            // 每隔三秒打印一次已下载的数据量
            if ( System.currentTimeMillis() - monitorLogStartTime > 1000 * 3 ) {
                // The Progress snapshot is logged at basic level at most once per three seconds,
                // while the debug line above runs for every chunk.
                monitorLogStartTime = System.currentTimeMillis();
                logBasic( "[download monitor]:" + JSON.toJSONString( progress.extractDownladMonitorInfo() ) );
                logDebug( "文件: " + fileName + " 已成功下载:" + StrUtil.stringify( progress.getSuccessBytes() ) );
            }
        }
    }

    /**
     * Same copy loop for callers without a Progress: only the FileInfo counters and the shared
     * byte total change, and nothing is logged per chunk.
     */
    protected void monitorStreamDownload( FileInfo fileInfo, InputStream in,
                                          OutputStream out ) throws IOException {
        int c;
        long localSize = 0L;
        long startTime = System.nanoTime();
        byte[] buffer = new byte[ 1024 * 1024 ];
        while ( ( c = in.read( buffer ) ) != -1 ) {
            out.write( buffer, 0, c );
            localSize += c;
            // 单个文件的传输大小
            fileInfo.setSuccessBytes( fileInfo.getSuccessBytes() + c );
            // 实时设置下载速度
            long elapsedTimeNs = System.nanoTime() - startTime; // 传输时间，单位纳秒
            double sec = elapsedTimeNs / 1e9; // 灌数据所耗时间(秒)
            // 单个文件显示下载速度设置
            fileInfo.setSpeed( ( (double) localSize / sec ) );
            // 下载总大小
            addBytesFilesRetrieved( c );
        }
    }

    /**
     * Each required setting must be non-blank; the first blank one throws IllegalArgumentException
     * with its message, which is logged, sets the error count to exactly 1 and marks the result
     * failed.
     */
    protected Boolean commonParamsCheck() {
        JobEntryDownloadParams params = jobEntryDownloadParams;
        try {
            Preconditions.checkArgument( StringUtils.isNotBlank( params.getSourceDirectory() ), "源目录不能为空" );
            Preconditions.checkArgument( StringUtils.isNotBlank( params.getTargetDirectory() ), "目标目录不能为空" );
            Preconditions.checkArgument( StringUtils.isNotBlank( params.getServerName() ), "服务名/IP不能为空" );
            Preconditions.checkArgument( StringUtils.isNotBlank( params.getPort() ), "端口不能为空" );
            Preconditions.checkArgument( StringUtils.isNotBlank( params.getUserName() ), "用户名不能为空" );
            Preconditions.checkArgument( StringUtils.isNotBlank( params.getPassword() ), "密码不能为空" );
        } catch ( Exception e ) {
            logError( "【下载】配置文件参数异常 " + e.getMessage() );
            result.setNrErrors( 1 );
            result.setResult( false );
            return false;
        }
        return true;
    }

    /**
     * Same suffix blacklist check that afterDownloadHandle runs inline; returns true when the
     * check is off or the file passes.
     */
    protected Boolean fileTypeCheck( FileInfo fileInfo ) {
        // 文件安全格式检测
        String localSyncFileDir = jobEntryDownloadParams.getTargetDirectory(); // 此处获取的是存放文件的真实目录
        File localFile = new File( localSyncFileDir, fileInfo.getRelativePath() ); // 源文件绝对路径
        // 如果有开启文件安全格式检测，再进行文件安全格式检测
        if ( jobEntryDownloadParams.getSuffixBlackStatus() &&
                !FileUtil.fileTypeCheck( localFile, jobEntryDownloadParams.getSuffixBlackList() ) ) {
            logDebug( "file suffix check is fail to pass, path:" + fileInfo.getRelativePath() );
            return false;
        }
        return true;
    }

    /**
     * multiThreadStartTime must be a System.nanoTime value, since elapsed time is measured against
     * it; the loop polls every two seconds, and with no futures left after filtering, allOf is
     * already done and nothing is logged.
     */
    protected void completableFutureMonitor( long multiThreadStartTime,
                                             CompletableFuture<Boolean>[] completableFutures ) {
        // Directory and delete entries leave their slot null; allOf is given only the futures that exist.
        completableFutures = java.util.Arrays.stream( completableFutures ).filter( java.util.Objects::nonNull )
                .toArray( CompletableFuture[]::new );
        boolean interrupted = false;
        while ( !CompletableFuture.allOf( completableFutures ).isDone() ) {

            // The logged speed is the job-wide average since the start time, not the rate over the
            // last two seconds.
            long elapsedTimeNs = System.nanoTime() - multiThreadStartTime; // 传输时间，单位纳秒
            double sec = elapsedTimeNs / 1e9; // 灌数据所耗时间(秒)
            // 监控页面显示下载速度设置
            logDebug( "job 实时下载大小: " + StrUtil.stringify( (long) ( bytesFilesRetrieved.longValue() / sec ) ) + "/s" );
            Map<String, Object> map = Maps.newHashMapWithExpectedSize( 2 );
            map.put( "successBytes", this.bytesFilesRetrieved.longValue() );
            map.put( "speed", (long) ( bytesFilesRetrieved.longValue() / sec ) );
            logBasic( "[download monitor]:" + JSON.toJSONString( map ) );
            try {
                // An interrupt only records the flag and keeps waiting; restoring it inside the
                // loop would make every later sleep throw at once and turn the wait into a busy
                // loop.
                Thread.sleep( 2000L );
            } catch ( InterruptedException e ) {
                // Passed on once the running downloads are done: the caller merges their results
                // and releases the connections and the keyword filter right after.
                interrupted = true;
            }
        }
        if ( interrupted ) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Progress totals are overwritten with the shared counters, not added to; only entries
     * accepted by checkFileInfoForDownload are examined, where a DOWNLOAD value of false puts the
     * entry on the fail list and a missing DOWNLOAD value counts as passed.
     */
    protected void resultCombine( List<FileInfo> fileInfoList, Progress progress ) {
        progress.setSuccessCount( nrFilesRetrieved.intValue() );
        progress.setSuccessBytes( bytesFilesRetrieved.longValue() );
        for ( FileInfo fileInfo : fileInfoList ) {
            EnumMap<PhaseEnum, Boolean> phaseResultMap = fileInfo.getPhaseResultMap();
            if ( checkFileInfoForDownload( fileInfo ) ) {
                if ( phaseResultMap.get( PhaseEnum.DOWNLOAD ) != null &&
                        !phaseResultMap.get( PhaseEnum.DOWNLOAD ) ) {
                    progress.getFailList().add(
                            new Progress.FileItem( fileInfo.getRelativePath(), "下载失败",
                                    fileInfo.getRelativePath(), fileInfo.getSize(), fileInfo.getTime(), 1, 1 ) );
                    continue;
                }
                // These three phase values are unboxed directly, so every examined entry that gets
                // past the download check must carry all of them in its phase map.
                if ( !phaseResultMap.get( PhaseEnum.FILE_TYPE_CHECK ) ) {
                    progress.getFilterList()
                            .add( new Progress.FileItem( fileInfo.getRelativePath(), "文件安全格式检测未通过" ) );
                    continue;
                }
                if ( !phaseResultMap.get( PhaseEnum.VIRUS_DETECTION ) ) {
                    progress.getFilterList()
                            .add( new Progress.FileItem( fileInfo.getRelativePath(), "病毒查杀未通过" ) );
                    continue;
                }
                if ( !phaseResultMap.get( PhaseEnum.KEYWORD_FILTER ) ) {
                    progress.getFilterList()
                            .add( new Progress.FileItem( fileInfo.getRelativePath(), "关键字过滤未通过" ) );
                    continue;
                }
                addFilenameToResultFilenames( fileInfo );
            }
        }
    }

    /**
     * True for type 0 entries that are not deletes (incrementType 2); folder and delete entries go
     * through mkdirAndDeleteHandle instead.
     */
    protected boolean checkFileInfoForDownload( FileInfo fileInfo ) {
        return 0 == fileInfo.getType() &&
                2 != fileInfo.getIncrementType();
    }

    public String getConfigInfo() {
        return configInfo;
    }

    public Result getResult() {
        return result;
    }

    public LongAdder getNrFilesRetrieved() {
        return nrFilesRetrieved;
    }

    public LongAdder getBytesFilesRetrieved() {
        return bytesFilesRetrieved;
    }

    public JobEntryDownloadParams getJobEntryDownloadParams() {
        return jobEntryDownloadParams;
    }

    public FileDownloadResult getDownloadResult() {
        return downloadResult;
    }

    public KeyWordsFilterTransaction getKeyWordsFilterTransaction() {
        return keyWordsFilterTransaction;
    }

    public Integer getThreadNumber() {
        return threadNumber;
    }

    public void setConfigInfo( String configInfo ) {
        this.configInfo = configInfo;
    }

    public void setResult( Result result ) {
        this.result = result;
    }

    public void setNrFilesRetrieved( LongAdder nrFilesRetrieved ) {
        this.nrFilesRetrieved = nrFilesRetrieved;
    }

    public void setBytesFilesRetrieved( LongAdder bytesFilesRetrieved ) {
        this.bytesFilesRetrieved = bytesFilesRetrieved;
    }

    public void setJobEntryDownloadParams( JobEntryDownloadParams jobEntryDownloadParams ) {
        this.jobEntryDownloadParams = jobEntryDownloadParams;
    }

    public void setDownloadResult( FileDownloadResult downloadResult ) {
        this.downloadResult = downloadResult;
    }

    public void setKeyWordsFilterTransaction( KeyWordsFilterTransaction keyWordsFilterTransaction ) {
        this.keyWordsFilterTransaction = keyWordsFilterTransaction;
    }

    public void setThreadNumber( Integer threadNumber ) {
        this.threadNumber = threadNumber;
    }

    @Override
    public String toString() {
        return "AbstractFileDownloadCommonJobEntry(configInfo=" + this.getConfigInfo() + ", result=" + this.getResult() +
                ", nrFilesRetrieved=" + this.getNrFilesRetrieved() + ", bytesFilesRetrieved=" +
                this.getBytesFilesRetrieved() + ", jobEntryDownloadParams=" + this.getJobEntryDownloadParams() +
                ", downloadResult=" + this.getDownloadResult() + ", keyWordsFilterTransaction=" +
                this.getKeyWordsFilterTransaction() + ", threadNumber=" + this.getThreadNumber() + ")";
    }
}

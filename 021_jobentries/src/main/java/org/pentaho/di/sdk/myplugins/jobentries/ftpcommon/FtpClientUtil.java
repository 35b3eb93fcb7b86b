/*
 * Opens, walks and closes FTP sessions and fills Progress totals. Each connect overload sets the
 * encoding and timeouts, connects, logs in, then picks active or passive mode and binary type. The
 * retrying overload picks an overload by the params type and sleeps between failed tries. The walk
 * and tally methods change the client's working directory as they go, so callers cannot rely on it
 * afterwards. closeFTPConnect aborts and disconnects, and removeDir deletes a remote tree
 * bottom-up.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.sdk.myplugins.jobentries.ftpplus.JobEntryFtpPlusParamsDO;
import org.pentaho.di.sdk.myplugins.jobentries.ftpputplus.JobEntryFtpPutPlusParamsDO;

public class FtpClientUtil {
	/**
	 * Default number of connection attempts for the two-argument retrying overload: three tries
	 * with two waits between them.
	 */
	private static final int RETRY_TIME = 3; // 重试次数
	private static final long WAIT_TIME = 5000L; // 等待时长：毫秒
	/**
	 * Control encoding applied when the params object gives a blank one.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Connects for the upload params. The port string goes through Integer.parseInt, so a blank or
	 * non-numeric port throws NumberFormatException before any socket opens, and the retrying
	 * overload does not retry that.
	 */
	public static FTPClient connectFtpServer(JobEntryFtpPutPlusParamsDO jobEntryFtpPutPlusParamsDO)
			throws IOException {
		FTPClient ftpClient = new FTPClient();
		if (StringUtils.isNotBlank(jobEntryFtpPutPlusParamsDO.getControlEncoding())) {
			ftpClient.setControlEncoding(jobEntryFtpPutPlusParamsDO.getControlEncoding());
		} else {
			ftpClient.setControlEncoding(DEFAULT_ENCODING);
		}
		// FTP等待连接的超时时间
		ftpClient.setConnectTimeout(30000);
		ftpClient.setDataTimeout(30000);
		// A failure of connect itself propagates without a disconnect, since no session exists
		// yet; only the later steps are wrapped.
		ftpClient.connect(jobEntryFtpPutPlusParamsDO.getServerName(),
				Integer.parseInt(jobEntryFtpPutPlusParamsDO.getServerPort()));
		// setSoTimeout acts on the socket that connect opened, so it has to come after connect.
		try {
		// 设置FTP的读取超时时间
		ftpClient.setSoTimeout(60000);
		// 如果用户名为空，则以匿名登录；反之以设置的用户名和密码登录；
		if (StringUtils.isBlank(jobEntryFtpPutPlusParamsDO.getUserName())) {
			ftpClient.login("Anonymous", "");
		} else {
			ftpClient.login(jobEntryFtpPutPlusParamsDO.getUserName(), jobEntryFtpPutPlusParamsDO.getPassword());
		}
		// Mode "1" selects active mode; any other value, including null, selects passive.
		if (jobEntryFtpPutPlusParamsDO.getFtpClientMode() != null
				&& "1".equals(jobEntryFtpPutPlusParamsDO.getFtpClientMode())) {
			ftpClient.enterLocalActiveMode();
		} else {
			ftpClient.enterLocalPassiveMode();
		}
		// 二进制文件支持
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			// Disconnect before rethrowing so a failed step leaves no open socket; the retrying
			// overload catches the rethrown IOException.
			ftpClient.disconnect();
			throw e;
		}
		// 接着判断返回响应码是否合法
		int reply = ftpClient.getReplyCode();
		// A negative last reply, such as from a rejected login (login returns false rather than
		// throwing), closes the session, yet the disconnected client is still returned rather than
		// null.
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.abort();
			ftpClient.disconnect();
		}
		return ftpClient;
	}

	/**
	 * Same steps as the upload overload, but the port comes from getPort.
	 */
	public static FTPClient connectFtpServer(JobEntryFtpPlusParamsDO jobEntryFtpPlusParamsDO) throws IOException {
		FTPClient ftpClient = new FTPClient();
		if (StringUtils.isNotBlank(jobEntryFtpPlusParamsDO.getControlEncoding())) {
			ftpClient.setControlEncoding(jobEntryFtpPlusParamsDO.getControlEncoding());
		} else {
			ftpClient.setControlEncoding(DEFAULT_ENCODING);
		}
		// FTP等待连接的超时时间
		ftpClient.setConnectTimeout(30000);
		ftpClient.setDataTimeout(30000);
		ftpClient.connect(jobEntryFtpPlusParamsDO.getServerName(), Integer.parseInt(jobEntryFtpPlusParamsDO.getPort()));
		try {
		// 设置FTP的读取超时时间
		ftpClient.setSoTimeout(60000);
		// 如果用户名为空，则以匿名登录；反之以设置的用户名和密码登录；
		if (StringUtils.isBlank(jobEntryFtpPlusParamsDO.getUserName())) {
			ftpClient.login("Anonymous", "");
		} else {
			ftpClient.login(jobEntryFtpPlusParamsDO.getUserName(), jobEntryFtpPlusParamsDO.getPassword());
		}
		if (jobEntryFtpPlusParamsDO.getFtpClientMode() != null
				&& "1".equals(jobEntryFtpPlusParamsDO.getFtpClientMode())) {
			ftpClient.enterLocalActiveMode();
		} else {
			ftpClient.enterLocalPassiveMode();
		}
		// 二进制文件支持
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			ftpClient.disconnect();
			throw e;
		}
		// 接着判断返回响应码是否合法
		int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.abort();
			ftpClient.disconnect();
		}
		return ftpClient;
	}

	/**
	 * Parameter-based variant: an empty encoding keeps the client's own default instead of UTF-8,
	 * and a whitespace-only one is still applied.
	 */
	public static FTPClient connectFtpServer(String addr, int port, String username,
									   String password, String controlEncoding, String mode) throws IOException {
		FTPClient ftpClient = new FTPClient();
		if(StringUtils.isNotEmpty(controlEncoding)){
			ftpClient.setControlEncoding(controlEncoding);
		}
		// FTP等待连接的超时时间
		ftpClient.setConnectTimeout(30000);
		ftpClient.setDataTimeout(30000);
		ftpClient.connect(addr, port);
		try {
		// 设置FTP的读取超时时间
		ftpClient.setSoTimeout(60000);
		// 如果用户名为空，则以匿名登录；反之以设置的用户名和密码登录；
		if (StringUtils.isBlank(username)) {
			ftpClient.login("Anonymous", "");
		} else {
			ftpClient.login(username, password);
		}
		if(StringUtils.isNotEmpty(mode) && "1".equals(mode)){
			ftpClient.enterLocalActiveMode();
		} else{
			ftpClient.enterLocalPassiveMode();
		}
		// 二进制文件支持
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		} catch (IOException e) {
			ftpClient.disconnect();
			throw e;
		}
		// 接着判断返回响应码是否合法
		int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.abort();
			ftpClient.disconnect();
		}
		return ftpClient;
	}

	/**
	 * Uses the defaults: three attempts, 5000 ms apart.
	 */
	public static FTPClient connectFtpServer(LogChannelInterface logger, Object obj) {
		return connectFtpServer(logger, obj, RETRY_TIME, WAIT_TIME);
	}

	/**
	 * Tries up to retryTime times, sleeping waitTime after each IOException except the last.
	 * Returns the first client obtained, or null on an unknown params type, an interrupt, a non-IO
	 * error or exhausted attempts.
	 */
	public static FTPClient connectFtpServer(LogChannelInterface logger, Object obj, final int retryTime, final long waitTime) {
		FTPClient client = null;
		int time = retryTime;
		// Post-decrement: with retryTime 3 the body runs with time 2, 1 and 0, giving exactly
		// three attempts.
		while (time-- > 0) {
			try {
				if (obj instanceof JobEntryFtpPlusParamsDO) {
					client = connectFtpServer((JobEntryFtpPlusParamsDO) obj);
				} else if (obj instanceof JobEntryFtpPutPlusParamsDO) {
					client = connectFtpServer((JobEntryFtpPutPlusParamsDO) obj);
				} else {
					// An unknown params type returns null without connecting.
					return null;
				}
				if (client != null) {
					return client;
				}
			} catch (IOException e) {
				if (time != 0) {
					// retryTime - time numbers the coming retry: with 3 attempts, the first
					// failure leaves time at 2 and logs retry 1, and the second logs retry 2.
					logger.logError("FTP服务器连接失败，5秒后进行第" + (retryTime - time) + "次重试");
					try {
						Thread.sleep(waitTime);
						continue;
					} catch (InterruptedException e1) {
						// An interrupt is passed on and no further attempt is made.
						e1.printStackTrace();
						Thread.currentThread().interrupt();
						return null;
					}
				} else {
					// Reached when the final attempt fails, because time is 0 after the last
					// decrement.
					logger.logError("FTP服务器连接失败，结束连接，错误信息：" + e.getMessage());
					return null;
				}
			} catch (Exception e) {
				// Any other exception, such as a bad port number, ends at once without a retry.
				logger.logError("FTP服务器连接失败，错误信息：" + e.getMessage());
				return null;
			}
		}
		// Reached only when retryTime is zero or less, returning null.
		return client;
	}

	/**
	 * 关闭FTP连接.
	 *
	 * @param ftpClient
	 */
	public static void closeFTPConnect(FTPClient ftpClient) {
		try {
			// Abort runs first to stop any transfer. The finally makes disconnect run even if
			// abort throws, and an IOException from either is printed, not rethrown.
			if (ftpClient != null && ftpClient.isConnected()) {
				try {
					// 中止传输
					ftpClient.abort();
				} finally {
					// 关闭FTP
					ftpClient.disconnect();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 递归遍历出目录下面所有文件
	 *
	 * @param remotePath 当前目录相对于根目录的路径
	 * @param remoteDir  要进入的目录
	 */
	public static boolean loopServerPath(LogChannelInterface logger, FTPClient ftpClient, String remotePath, String remoteDir, List<String> relativePathList, Progress progress, boolean isRoot) {
		// Walks depth first and changes the server's working directory as it goes. After each
		// subdirectory it steps back with changeToParentDirectory, which only undoes a single-name
		// cd, so nested calls always pass just the entry name. It returns false when the client
		// is not usable, a subdirectory cannot be entered, or an IOException occurs.
		if (ftpClient.isConnected() && ftpClient.isAvailable()) {
			try {
				// At the root a failed cd is tolerated and the listing runs in the current
				// directory; below the root it ends the walk.
				if (!ftpClient.changeWorkingDirectory(remoteDir) && !isRoot) {
					logger.logError("cannot change to directory: " + remotePath);
					return false;
				}
				logger.logDebug("current working directory: " + ftpClient.printWorkingDirectory());
				FTPFile[] ftpFiles = ftpClient.listFiles();
				if (ftpFiles != null && ftpFiles.length > 0) {
					for (FTPFile ftpFile : ftpFiles) {
						// Root entries keep their bare name. Deeper ones get the parent's path
						// prefixed: file "b.txt" inside "sub" becomes "sub/b.txt".
						String relativeRemotePath = isRoot ? ftpFile.getName() : remotePath + "/" + ftpFile.getName();
						if (ftpFile.isFile()) {
							relativePathList.add(relativeRemotePath);
							// Totals are added to, not reset, so a reused Progress keeps its
							// earlier sums.
							progress.setTotalCount(progress.getTotalCount() + 1);
							progress.setTotalBytes(progress.getTotalBytes() + ftpFile.getSize());
						} else if (!".".equals(ftpFile.getName()) && !"..".equals(ftpFile.getName())) {
							// A failure deep in the tree returns false up every level without
							// stepping back, leaving the working directory inside the failed
							// branch.
							if (!loopServerPath(logger, ftpClient, relativeRemotePath, ftpFile.getName(), relativePathList, progress, false)) {
								return false;
							}
							ftpClient.changeToParentDirectory();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			logger.logError("ftp server is closed or disabled");
			return false;
		}

		return true;
	}

	/**
	 * Checks each relative path under ftpDir, adding found sizes to totalBytes and recording
	 * missing files in the fail count and list. ftpDir is joined by plain concat, so "/out/" with
	 * "a/b.txt" gives "/out/a/b.txt".
	 */
	public static boolean getProgressByFileList(LogChannelInterface logger, FTPClient ftpClient, JobEntryFtpPlusParamsDO params, String ftpDir, List<String> relativePathList, Progress progress) {
		if (ftpClient.isConnected() && ftpClient.isAvailable()) {
			try {
				logger.logDebug("current working directory: " + ftpClient.printWorkingDirectory());
				// totalCount is overwritten with the list size, and missing files stay counted in
				// it.
				progress.setTotalCount(relativePathList.size());
				Iterator<String> it = relativePathList.iterator();
				while (it.hasNext()) {
					String relativePath = it.next();
					String filePath = ftpDir.concat(relativePath);
					// A path with a space is resolved by changing into its parent and matching the
					// exact name in a plain listing, rather than passing the path to listFiles.
					// For example, "/out/a b.txt" becomes directory "/out" and name "a b.txt", and
					// the working directory stays changed.
					if(filePath.contains(" ")){
						String path = filePath.substring(0, filePath.lastIndexOf("/"));
						String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
						// The cd result is not checked; if it fails, the listing is of whatever
						// directory is current.
						ftpClient.changeWorkingDirectory(path);
						FTPFile[] ftpFiles = ftpClient.listFiles();
						boolean isExist = false;
						for (FTPFile ftpFile: ftpFiles){
							if(ftpFile.isFile() && ftpFile.getName().equals(fileName)){
								isExist = true;
								progress.setTotalBytes(progress.getTotalBytes() + ftpFile.getSize());
								break;
							}
						}
						if(!isExist){
							logger.logError("ftp file is not exist, path: " + relativePath);
							progress.setFailCount(progress.getFailCount() + 1);
							progress.getFailList().add(new Progress.FileItem(relativePath, "ftp file is not exist"));
						}
					} else{
						// Only the first listed entry's size is counted.
						FTPFile[] ftpFiles = ftpClient.listFiles(filePath);
						if (ftpFiles.length >= 1) {
							progress.setTotalBytes(progress.getTotalBytes() + ftpFiles[0].getSize());
						} else {
							logger.logError("ftp file is not exist, path: " + filePath);
							progress.setFailCount(progress.getFailCount() + 1);
							progress.getFailList().add(new Progress.FileItem(relativePath, "ftp file is not exist"));
						}
					}
				}
			} catch (IOException e) {
				logger.logError("get Progress happened exception, detail: " + e.getMessage());
				return false;
			}
		} else {
			logger.logError("ftp server is closed or disabled");
			return false;
		}
		return true;
	}

	/**
	 * Adds to existing totals, counting only entries whose type is 0; a null or empty list leaves
	 * progress unchanged.
	 */
	public static void getProgressByFileList(List<FileInfo> fileList, Progress progress) {
		if (CollectionUtils.isNotEmpty(fileList)) {
			fileList.stream().forEach(fileInfo -> {
				if (0 == fileInfo.getType()) {
					progress.setTotalCount(progress.getTotalCount() + 1);
					progress.setTotalBytes(progress.getTotalBytes() + fileInfo.getSize());
				}
			});
		}
	}

	/**
	 * Looks in the current working directory. A name with a space matches any listed entry, file
	 * or directory, by exact name. Other names are probed by starting a download with
	 * retrieveFileStream.
	 */
	public static boolean checkFileExist(FTPClient ftpClient, String fileName) throws IOException {
		if(fileName.contains(" ")){
			FTPFile[] ftpFiles = ftpClient.listFiles();
			for (FTPFile file : ftpFiles) {
				if(file.getName().equals(fileName)){
					return true;
				}
			}
			return false;
		} else{
			if(StringUtils.isNotEmpty(ftpClient.getControlEncoding()) && !"GBK".equals(ftpClient.getControlEncoding())){
				fileName = new String(fileName.getBytes(ftpClient.getControlEncoding()), ftpClient.getControlEncoding());
			}
			InputStream is = ftpClient.retrieveFileStream(fileName);
			// A null stream or reply 550 means the file is absent.
			if (is == null || ftpClient.getReplyCode() == FTPReply.FILE_UNAVAILABLE) {
				return false;
			}
			if (is != null) {
				is.close();
				try {
					// completePendingCommand reads the transfer's final reply so the control
					// connection is ready for the next command. A failure there is ignored, and
					// the file still counts as present.
					ftpClient.completePendingCommand();
				} catch (IOException e) {
					//如果读取完毕后调用FTPClient中的completePendingCommand()方法，否则只能读取一次文件内容。
				}
			}
			return true;
		}
	}

	/**
	 * 获取文件夹下所有子文件
	 *
	 * @param filePath
	 * @param fileCollection
	 * @return
	 */
	public static boolean getLocalAllFilePaths(String filePath, Collection<File> fileCollection) {
		// listFiles returns null when the path is not a readable directory, the only case reported
		// as false. Failures in subdirectories are ignored because the recursive result is
		// dropped.
		File[] files = new File(filePath).listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				getLocalAllFilePaths(file.getAbsolutePath(), fileCollection);
			} else {
				// Only files are collected; directories contribute just their contents.
				fileCollection.add(file);
			}
		}
		return true;
	}

	/**
	 * 递归删除FTP服务器上的目录
	 *
	 * @param logger
	 * @param dir    删除目录的路径名
	 */
	public static void removeDir(LogChannelInterface logger, FTPClient ftpClient, String dir) {
		try {
			// 列出目录内容，跳过"."和".."
			FTPFile[] ftpFiles = ftpClient.listFiles(dir);
			// A listing that starts with "." is assumed to have ".." second, so the first two
			// entries are dropped; a listing without "." is used whole.
			if(ftpFiles !=null && ftpFiles.length > 0){
				if(ftpFiles[0].getName().equalsIgnoreCase(".")){
					ftpFiles = Arrays.copyOfRange(ftpFiles, 2, ftpFiles.length);
				}
			}
			if (ftpFiles.length == 0) {
				// 删除路径
				ftpClient.removeDirectory(dir);
			} else {
				// Files are deleted and subdirectories emptied recursively before the directory
				// itself is removed. Paths are joined with the local File.separator, and the
				// results of deleteFile and removeDirectory are not checked.
				for (FTPFile ftpFile : ftpFiles) {
					if (ftpFile.isFile()) {
						//删除文件
						ftpClient.deleteFile(dir.concat(File.separator).concat(ftpFile.getName()));
					} else {
						//递归删除子目录
						removeDir(logger, ftpClient, dir.concat(File.separator).concat(ftpFile.getName()));
					}
				}
				// 删除路径
				ftpClient.removeDirectory(dir);
			}
		} catch (IOException e) {
			// An IOException stops this level after logging the path; the caller one level up
			// carries on with its remaining entries.
			logger.logError("删除目的端FTP服务器目录时出现异常，路径：" + dir);
		}
	}
}

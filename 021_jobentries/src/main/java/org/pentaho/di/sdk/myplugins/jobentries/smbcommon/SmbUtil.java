/*
 * Builds jcifs SMB file handles that point at a share directory on a host and port. One
 * CIFSContext is built in the static initializer from empty properties, so it uses jcifs defaults.
 * Each call derives either anonymous or NTLM username/password credentials from that context.
 * getShareUrl builds the smb URL for both paths. logonAnonymous also stores its handle in the
 * static field smbFile, which is shared by all callers of this class.
 */
package org.pentaho.di.sdk.myplugins.jobentries.smbcommon;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

import org.apache.commons.lang3.StringUtils;
import org.pentaho.di.sdk.myplugins.jobentries.commons.JobEntryUploadParams;

/**
 * 获取smb文件对象类
 */
public class SmbUtil {

    public static SmbFile smbFile;
    public static CIFSContext ctx;

    static {
        Properties props = new Properties();
        try {
            // If the context cannot be built, the stack trace is printed and ctx stays null.
            ctx = new BaseContext(new PropertyConfiguration(props));
        } catch (CIFSException e) {
            e.printStackTrace();
        }
    }

    /**
     * 匿名访问smb共享目录，结果保存在静态变量smbFile中
     *
     * @param host 主机
     * @param port 端口
     * @param dir  共享目录
     * @return 目录是否存在
     * @throws IOException 访问异常
     */
    public static boolean logonAnonymous(String host, int port, String dir) throws IOException {
        String shareUrl = getShareUrl(host, port, dir);
        SmbFile file = new SmbFile(shareUrl, ctx.withAnonymousCredentials());
        smbFile = file;
        // exists() queries the server, so this can throw IOException as well as return false.
        return file.exists();
    }

    /**
     * @param host     主机
     * @param port     端口
     * @param username 用户名
     * @param password 密码
     * @param dir      共享目录
     * @return 使用账号密码认证的smb文件对象
     * @throws MalformedURLException 地址格式错误
     */
    public static SmbFile getSmbFile(String host, int port, String username, String password, String dir)
            throws MalformedURLException {

        String shareUrl = getShareUrl(host, port, dir);
        // withCredentials returns a derived context, so the shared base ctx keeps no credentials.
        CIFSContext cifsContext = ctx.withCredentials(new NtlmPasswordAuthenticator(username, password));
        return new SmbFile(shareUrl, cifsContext);
    }

    public static SmbFile getSmbFile(JobEntryUploadParams params, String path)
            throws MalformedURLException {
        // The port is stored as text and parsed here; a non-numeric value throws
        // NumberFormatException.
        return getSmbFile(params.getServerName(), Integer.parseInt(params.getServerPort()),
                params.getUserName(), params.getPassword(), path);
    }

    public static String getShareUrl(String host, int port, String dir) {
        String result = "smb://" + host + ":" + port + "/";
        if (StringUtils.isNotBlank(dir)) {
            result = "smb://" + host + ":" + port + "/" + dir + "/";
        }
        return result;
    }


}

/*
 * Supplies the FTP clients of a commons-pool2 pool. create connects each client with the shared
 * download parameters through FtpClientUtil, destroyObject closes it the same way, and
 * validateObject keeps only clients that still answer NOOP.
 */
package org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.core;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.pentaho.di.sdk.myplugins.jobentries.ftpcommon.FtpClientUtil;
import org.pentaho.di.sdk.myplugins.jobentries.ftpplus.JobEntryFtpPlusParamsDO;

/**
 * FTP客户端连接池工厂：每个池化的客户端按下载参数建立连接并登录，归还后可被其他下载线程复用。
 */
public class FtpClientFactory extends BasePooledObjectFactory<FTPClient> {

    /**
     * One parameter object, shared by every client the factory makes.
     */
    private final JobEntryFtpPlusParamsDO params;

    public FtpClientFactory( JobEntryFtpPlusParamsDO params ) {
        this.params = params;
    }

    /**
     * 新建连接；连接失败时抛出的 IOException 由 borrowObject 传给调用方。
     */
    @Override
    public FTPClient create() throws Exception {
        return FtpClientUtil.connectFtpServer( params );
    }

    @Override
    public PooledObject<FTPClient> wrap( FTPClient ftpClient ) {
        return new DefaultPooledObject<>( ftpClient );
    }

    @Override
    public void destroyObject( PooledObject<FTPClient> pooledObject ) {
        FtpClientUtil.closeFTPConnect( pooledObject.getObject() );
    }

    /**
     * 连接仍可用时服务器应答 NOOP。
     */
    @Override
    public boolean validateObject( PooledObject<FTPClient> pooledObject ) {
        try {
            // A negative reply gives false. Any exception, such as a dropped connection, also
            // marks the client invalid instead of escaping to the pool.
            return pooledObject.getObject().sendNoOp();
        } catch ( Exception e ) {
            return false;
        }
    }
}

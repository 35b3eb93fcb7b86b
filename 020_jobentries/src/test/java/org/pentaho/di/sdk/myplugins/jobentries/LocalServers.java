/*
 * Starts the servers the job-entry tests connect to, all bound to the loopback address, and runs a
 * job through the launcher while collecting its console output. freePort supplies a port. startFtp
 * builds and starts an embedded FTP server with two accounts. The Samba constructor writes its own
 * smb.conf, makes sure the Unix and Samba accounts exist, and starts smbd. It returns only once
 * the port accepts connections, so jobs may run as soon as construction ends. USER and PASSWORD
 * are shared by both servers and are what the tests pass into the jobs.
 */
package org.pentaho.di.sdk.myplugins.jobentries;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import com.sytalin.pentaho.Main;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The servers the job entries talk to in the tests, all on 127.0.0.1: an embedded FTP server and a
 * Samba smbd started as root from a private smb.conf. runJob starts a .kjb of integracao/source
 * through the launcher's job mode and returns what it printed.
 */
final class LocalServers {

    /**
     * Both servers accept this name and password, and the tests put the same values into the jobs'
     * placeholders.
     */
    static final String USER = "jetest";
    static final String PASSWORD = "Je-Secret1";
    /** FTP user with USER's password and home who may not write. */
    static final String READER = "jeread";

    private LocalServers() {
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for any free port, and the socket is closed on return. The number
        // is free at that moment, and the server started later binds to it.
        try ( ServerSocket s = new ServerSocket( 0, 1, java.net.InetAddress.getLoopbackAddress() ) ) {
            return s.getLocalPort();
        }
    }

    /** Embedded FTP server whose user home is {@code home}; logins are not limited in number. */
    static FtpServer startFtp( Path home, int port ) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // The listener is bound to the loopback address only, so the server cannot be reached from
        // other hosts.
        listener.setServerAddress( "127.0.0.1" );
        listener.setPort( port );
        factory.addListener( "default", listener.createListener() );
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName( USER );
        user.setPassword( PASSWORD );
        user.setHomeDirectory( home.toString() );
        // WritePermission is the only authority READER lacks, so uploads succeed for USER and are
        // refused for READER.
        user.setAuthorities( Arrays.asList( new WritePermission(), new ConcurrentLoginPermission( 0, 0 ) ) );
        users.save( user );
        // The copy constructor takes USER's password and home directory. Only the name and the
        // authorities are replaced, which removes write access.
        BaseUser reader = new BaseUser( user );
        reader.setName( READER );
        reader.setAuthorities( Arrays.asList( new ConcurrentLoginPermission( 0, 0 ) ) );
        users.save( reader );
        factory.setUserManager( users );
        ConnectionConfigFactory connections = new ConnectionConfigFactory();
        connections.setMaxLogins( 0 );
        // With anonymous login off, only the two saved accounts can log in.
        connections.setAnonymousLoginEnabled( false );
        factory.setConnectionConfig( connections.createConnectionConfig() );
        FtpServer server = factory.createServer();
        // The server is already listening when returned, and the caller is responsible for
        // stopping it.
        server.start();
        return server;
    }

    /** smbd of Debian's samba with share {@code share} at {@code dir/share}, user USER. */
    static final class Samba implements AutoCloseable {
        final Path share;
        final int port;
        private final Process process;

        Samba( Path dir, int port ) throws Exception {
            // A failed assumption marks the test as skipped rather than failed, and it happens
            // before anything is written to disk.
            assumeTrue( Files.isExecutable( Paths.get( "/usr/sbin/smbd" ) ), "smbd is not installed" );
            this.port = port;
            share = Files.createDirectories( dir.resolve( "share" ) );
            // These are the directories smb.conf points at, so smbd keeps all its state under dir
            // instead of the system paths.
            for ( String d : new String[] { "private", "lock", "state", "cache", "pid", "ncalrpc" } ) {
                Files.createDirectories( dir.resolve( d ) );
            }
            // These permission bits let every Unix user reach the share and write into it. Files
            // are then accessed under USER's own account, not root's.
            dir.toFile().setExecutable( true, false );
            share.toFile().setWritable( true, false );
            share.toFile().setExecutable( true, false );
            Path conf = dir.resolve( "smb.conf" );
            Files.write( conf, Arrays.asList( "[global]", "server role = standalone server",
                    "smb ports = " + port, "interfaces = 127.0.0.1", "bind interfaces only = yes",
                    "disable netbios = yes", "private dir = " + dir.resolve( "private" ),
                    "lock directory = " + dir.resolve( "lock" ), "state directory = " + dir.resolve( "state" ),
                    "cache directory = " + dir.resolve( "cache" ), "pid directory = " + dir.resolve( "pid" ),
                    "ncalrpc dir = " + dir.resolve( "ncalrpc" ),
                    "passdb backend = tdbsam:" + dir.resolve( "private/passdb.tdb" ),
                    "log file = " + dir.resolve( "smbd.log" ), "load printers = no", "printing = bsd",
                    "printcap name = /dev/null", "disable spoolss = yes",
                    "[share]", "path = " + share, "read only = no", "valid users = " + USER ) );
            // id exits with a non-zero status when the account is missing. Samba maps each SMB
            // user to a Unix account, so one with no home and no login shell is created.
            if ( run( "id", USER ) != 0 ) {
                run( "useradd", "-M", "-s", "/usr/sbin/nologin", USER );
            }
            // -s makes smbpasswd read the password from stdin, entered twice. -c points it at the
            // private config so the user lands in the private password database.
            Process pw = new ProcessBuilder( "smbpasswd", "-c", conf.toString(), "-s", "-a", USER )
                    .redirectErrorStream( true ).start();
            // Closing stdin after both lines tells smbpasswd that the input has ended.
            try ( OutputStream in = pw.getOutputStream() ) {
                in.write( ( PASSWORD + "\n" + PASSWORD + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
            }
            pw.waitFor( 30, TimeUnit.SECONDS );
            // setsid: smbd signals its whole process group, which must not hold the test's JVM
            process = new ProcessBuilder( "setsid", "/usr/sbin/smbd", "-s", conf.toString(), "--foreground",
                    "--no-process-group", "--debug-stdout" ).redirectErrorStream( true )
                    .redirectOutput( dir.resolve( "smbd.out" ).toFile() ).start();
            // The constructor returns only after smbd accepts TCP connections, or throws after 30
            // seconds.
            waitForPort( port );
        }

        /** Stops smbd (the pid it wrote, in case setsid forked) and its children. */
        @Override
        public void close() throws Exception {
            // The pid directory is a sibling of share inside dir. When the pid belongs to a
            // process that has already exited, ProcessHandle.of is empty and the handle is null.
            Path pidFile = share.resolveSibling( "pid/smbd.pid" );
            ProcessHandle smbd = Files.exists( pidFile ) ? ProcessHandle.of( Long.parseLong(
                    new String( Files.readAllBytes( pidFile ), StandardCharsets.UTF_8 ).trim() ) ).orElse( null ) : null;
            // Children are destroyed before their parent, for both the pid-file process and the
            // launched one, so no forked smbd worker keeps running.
            for ( ProcessHandle h : new ProcessHandle[] { smbd, process.toHandle() } ) {
                if ( h != null ) {
                    h.descendants().forEach( ProcessHandle::destroy );
                    h.destroy();
                }
            }
            // This waits up to 20 seconds for the launched process to end before the caller
            // deletes dir.
            process.waitFor( 20, TimeUnit.SECONDS );
        }
    }

    private static int run( String... cmd ) throws Exception {
        // Merging stderr into stdout and reading all of it keeps the child from blocking on a full
        // pipe. The result is its exit code.
        Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }

    private static void waitForPort( int port ) throws Exception {
        // The loop tries a connection every 200 ms. After 30 seconds the last connection error is
        // rethrown.
        long end = System.currentTimeMillis() + 30000;
        while ( true ) {
            try ( Socket s = new Socket( "127.0.0.1", port ) ) {
                return;
            } catch ( IOException e ) {
                if ( System.currentTimeMillis() > end ) {
                    throw e;
                }
                Thread.sleep( 200 );
            }
        }
    }

    /**
     * Runs {@code integracao/source/NAME.kjb} through Main's job mode and returns what it printed.
     * The entries read their {@code <configInfo>} JSON as it stands, so the {@code K=V} values are
     * filled into a copy of the job, {@code integracao/source/run/NAME.kjb}, which Main then runs.
     */
    static String runJob( String name, String... values ) throws Exception {
        // The job folder is resolved from the classpath to a file path, which works while the test
        // resources sit in a directory on disk.
        Path source = Paths.get( LocalServers.class.getClassLoader().getResource( "integracao/source/" ).toURI() );
        String job = new String( Files.readAllBytes( source.resolve( name + ".kjb" ) ), StandardCharsets.UTF_8 );
        for ( String value : values ) {
            // Each value is split at its first '='. For example, "SMB_PORT=4450" replaces every
            // "${SMB_PORT}" in the job text with "4450". A value without '=' makes substring
            // throw.
            int pos = value.indexOf( '=' );
            job = job.replace( "${" + value.substring( 0, pos ) + "}", value.substring( pos + 1 ) );
        }
        Files.createDirectories( source.resolve( "run" ) );
        // The filled copy overwrites any copy left by an earlier run of the same job.
        Files.write( source.resolve( "run/" + name + ".kjb" ), job.getBytes( StandardCharsets.UTF_8 ) );
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is replaced for the whole JVM while Main runs, and the finally block restores
        // it even if Main throws. Autoflush pushes each println to both the console and the
        // buffer.
        System.setOut( new PrintStream( new TeeStream( console, captured ), true, "UTF-8" ) );
        try {
            // Main gets the copy's path relative to integracao/source, without ".kjb".
            Main.main( new String[] { "job", "run/" + name, "BASIC" } );
        } finally {
            System.setOut( console );
        }
        return captured.toString( "UTF-8" );
    }

    /**
     * Every byte is written to the console first and then to the capture buffer, so the output
     * stays visible while it is also returned.
     */
    private static final class TeeStream extends OutputStream {
        private final OutputStream a;
        private final OutputStream b;

        TeeStream( OutputStream a, OutputStream b ) {
            this.a = a;
            this.b = b;
        }

        @Override
        public void write( int c ) throws IOException {
            a.write( c );
            b.write( c );
        }

        @Override
        public void write( byte[] buf, int off, int len ) throws IOException {
            a.write( buf, off, len );
            b.write( buf, off, len );
        }
    }
}

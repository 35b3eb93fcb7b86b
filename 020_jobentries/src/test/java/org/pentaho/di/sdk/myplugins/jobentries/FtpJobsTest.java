/*
 * Runs the ftp_get_put job through LocalServers against a local FTP server and an HTTP virus-scan
 * service, both started once for the class. Each test checks what lands in the local work folder,
 * on the server and in the printed output. Before each test the server's in folder is rebuilt with
 * a.txt, sub/b.txt, bad.txt holding a listed signature, and tool.txt, next to an empty out folder
 * and a local old.txt. run merges per-test overrides over the default job parameters.
 */
package org.pentaho.di.sdk.myplugins.jobentries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpServer;
import com.sytalin.etl.virusscan.VirusScanService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job ftp_get_put run from Main: FTP get (JobEntryFtpPlus) of a list with a folder, files in a
 * subfolder and delete items, with the suffix check, the virus-scan call (the stand-in of
 * stubs/virusscan) and the keyword filter; then FTP put (JobEntryFtpPutPlus) of the list the get
 * entry handed on through the parent job.
 */
class FtpJobsTest {

    /**
     * Printed when the job fails; each run is judged by whether its output contains this text.
     */
    static final String JOB_ERROR = "Erro ao tentar executar o job!!!";
    /**
     * Contains the word secret, which the keyword test's dictionary masks with asterisks.
     */
    static final String A = "top secret data";
    /**
     * Written as the only line of the signatures file, so bad.txt, which has this content, is
     * rated risky.
     */
    static final String BAD = "infected-sample";

    static Path home;
    static int ftpPort;
    static int httpPort;
    static FtpServer ftp;
    static Path signatures;
    static HttpServer virusScan;

    @TempDir
    Path work;

    @BeforeAll
    static void startServers() throws Exception {
        home = Files.createTempDirectory( "je-ftp" );
        ftpPort = LocalServers.freePort();
        ftp = LocalServers.startFtp( home, ftpPort );
        httpPort = LocalServers.freePort();
        signatures = Files.createTempFile( "je-virus", ".txt" );
        write( signatures, BAD + "\n" );
        // The service accepts job-token, which is also run's default TOKEN; any other token is
        // refused.
        virusScan = VirusScanService.start( httpPort, signatures, "job-token" );
    }

    @AfterAll
    static void stopServers() throws Exception {
        ftp.stop();
        virusScan.stop( 0 );
        FileUtils.deleteDirectory( home.toFile() );
        Files.delete( signatures );
    }

    @BeforeEach
    void serverFiles() throws Exception {
        // Rebuilds the server tree before each test, so earlier puts and conflict copies do not
        // leak into later tests.
        FileUtils.cleanDirectory( home.toFile() );
        write( home.resolve( "in/a.txt" ), A );
        write( home.resolve( "in/sub/b.txt" ), "beta" );
        write( home.resolve( "in/bad.txt" ), BAD );
        // The suffix check rejects this file by its content, whatever its .txt name.
        Files.write( home.resolve( "in/tool.txt" ), new byte[] { 0x4D, 0x5A, (byte) 0x90, 0 } ); // exe header
        Files.createDirectories( home.resolve( "out" ) );
        // A local file the get's delete item is expected to remove.
        write( work.resolve( "local/old.txt" ), "old" );
    }

    private String run( String... overrides ) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        // Overrides go in first and defaults only fill keys still absent, so an override always
        // wins. Splitting at the first '=' lets a value contain '='. For example,
        // run("TOKEN=other-token") keeps every default except TOKEN.
        for ( String o : overrides ) {
            values.put( o.substring( 0, o.indexOf( '=' ) ), o.substring( o.indexOf( '=' ) + 1 ) );
        }
        String[] defaults = { "FTP_PORT=" + ftpPort, "FTP_PASSWORD=" + LocalServers.PASSWORD, "WORK=" + work,
            "MULTI=false", "HTTP_PORT=" + httpPort, "KEY_SWITCH=false", "REMOTE_DIR=/out", "CONFLICT=104003",
            "TOKEN=job-token", "PUT_USER=" + LocalServers.USER };
        for ( String d : defaults ) {
            values.putIfAbsent( d.substring( 0, d.indexOf( '=' ) ), d.substring( d.indexOf( '=' ) + 1 ) );
        }
        return LocalServers.runJob( "ftp_get_put", values.entrySet().stream()
                .map( e -> e.getKey() + "=" + e.getValue() ).toArray( String[]::new ) );
    }

    @Test
    void singleThreadGetChecksEachFileAndPutRenamesOnConflict() throws Exception {
        assertFalse( run().contains( JOB_ERROR ) );

        assertEquals( A, read( work.resolve( "local/a.txt" ) ) );
        assertEquals( "beta", read( work.resolve( "local/sub/b.txt" ) ) );
        assertFalse( Files.exists( work.resolve( "local/old.txt" ) ), "delete item removes the local file" );
        // put: the files that passed every check, in their subfolder
        assertEquals( A, read( home.resolve( "out/a.txt" ) ) );
        assertEquals( "beta", read( home.resolve( "out/sub/b.txt" ) ) );
        assertFalse( Files.exists( home.resolve( "out/bad.txt" ) ), "virus scan said risky" );
        assertFalse( Files.exists( home.resolve( "out/tool.txt" ) ), "exe header on the suffix black list" );
        // The file the get writes listing the files it hands on; bad.txt must not appear in it.
        String written = read( work.resolve( "result/7/15" ) );
        assertTrue( written.contains( "/sub/b.txt" ) && !written.contains( "/bad.txt" ), written );

        // second run: the targets exist, conflict type 104003 puts name_<17 digits>.ext beside them
        assertFalse( run().contains( JOB_ERROR ) );
        // The second run finds a.txt and sub/b.txt already on the server.
        assertEquals( 1, names( home.resolve( "out" ), "a_\\d{17}\\.txt" ) );
        assertEquals( 1, names( home.resolve( "out/sub" ), "b_\\d{17}\\.txt" ) );
        assertEquals( A, read( home.resolve( "out/a.txt" ) ) );
    }

    @Test
    void putDeletesTheDeleteItemsUnderTheRemoteFolder() throws Exception {
        // The same names inside and outside /out; only the copies under the remote folder may be
        // deleted.
        for ( String f : new String[] { "old.txt", "out/old.txt", "sub/gone.txt", "out/sub/gone.txt" } ) {
            write( home.resolve( f ), "x" );
        }
        assertFalse( run().contains( JOB_ERROR ) );

        assertFalse( Files.exists( home.resolve( "out/old.txt" ) ) );
        assertFalse( Files.exists( home.resolve( "out/sub/gone.txt" ) ) );
        assertTrue( Files.exists( home.resolve( "old.txt" ) ), "outside the remote folder" );
        assertTrue( Files.exists( home.resolve( "sub/gone.txt" ) ), "outside the remote folder" );
    }

    @Test
    void multiThreadGetWithFolderAndDeleteItemsHandsOnItsFiles() throws Exception {
        assertFalse( run( "MULTI=true", "CONFLICT=104001" ).contains( JOB_ERROR ) );

        assertEquals( A, read( work.resolve( "local/a.txt" ) ) );
        assertFalse( Files.exists( work.resolve( "local/old.txt" ) ) );
        assertEquals( "beta", read( home.resolve( "out/sub/b.txt" ) ) );
        assertEquals( A, read( home.resolve( "out/a.txt" ) ) );
        assertFalse( Files.exists( home.resolve( "out/bad.txt" ) ) );
        assertFalse( Files.exists( home.resolve( "out/tool.txt" ) ) );
    }

    @Test
    void tokenTheVirusCheckRefusesFailsEachFileAndTheJobGoesOn() throws Exception {
        write( home.resolve( "out/old.txt" ), "x" );
        String printed = run( "TOKEN=other-token" );

        assertFalse( printed.contains( JOB_ERROR ), printed );
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the message
        // exactly: once each for a, sub/b and bad.
        assertEquals( 3, printed.split( "病毒查杀未通过", -1 ).length - 1, printed ); // a, sub/b, bad
        assertEquals( A, read( work.resolve( "local/a.txt" ) ) );
        String written = read( work.resolve( "result/7/15" ) );
        // Files that failed the check are not handed on, so the put has none of them to send.
        assertFalse( written.contains( "/a.txt" ) || written.contains( "/sub/b.txt" ), written );
        // the put ran: it sends none of them and deletes the delete item
        assertFalse( Files.exists( home.resolve( "out/a.txt" ) ) );
        assertFalse( Files.exists( home.resolve( "out/old.txt" ) ) );
    }

    @Test
    void keywordFilterMasksTheFileAndPutSendsTheMaskedCopy() throws Exception {
        // Skips the test when the native keyword filter library is not installed.
        assumeTrue( new File( "/usr/local/xdja-fdap/lib/libkeywordfilter.so" ).exists(),
                "native keyword filter (stubs/keywordfilter) not installed" );
        write( work.resolve( "dict/31.txt" ), "secret" );
        // Points the filter at the dictionary folder. The property stays set for any later test in
        // the same JVM.
        System.setProperty( "kwf.dict.dir", work.resolve( "dict" ).toString() );

        assertFalse( run( "KEY_SWITCH=true" ).contains( JOB_ERROR ) );

        assertEquals( A, read( work.resolve( "local/a.txt" ) ) );
        // The masked copy is kept apart from the unmasked download, and it is the copy put on the
        // server.
        assertEquals( "top ****** data", read( work.resolve( "keyword/a.txt" ) ) );
        assertEquals( "top ****** data", read( home.resolve( "out/a.txt" ) ) );
        assertEquals( "beta", read( home.resolve( "out/sub/b.txt" ) ), "no keyword: sent from the local copy" );
    }

    @Test
    void wrongPasswordOrMissingRemoteFolderFailTheJob() throws Exception {
        // A wrong password fails the get: nothing is downloaded and /out stays empty.
        assertTrue( run( "FTP_PASSWORD=wrong" ).contains( JOB_ERROR ) );
        assertFalse( Files.exists( work.resolve( "local/a.txt" ) ) );
        assertEquals( 0, home.resolve( "out" ).toFile().list().length );

        // The get succeeds, but the put to a missing remote folder fails the job, and the folder
        // is not created.
        assertTrue( run( "REMOTE_DIR=/missing" ).contains( JOB_ERROR ) );
        assertEquals( A, read( work.resolve( "local/a.txt" ) ) );
        assertFalse( Files.exists( home.resolve( "missing" ) ) );
    }

    @Test
    void resultFileThatCannotBeWrittenFailsTheGet() throws Exception {
        // A file sits where the result folder belongs, so the result file cannot be written.
        write( work.resolve( "result/7" ), "a file where the result folder goes" );

        assertTrue( run().contains( JOB_ERROR ) );
        assertFalse( Files.exists( home.resolve( "out/a.txt" ) ), "the put runs only after a successful get" );
    }

    @Test
    void transferTheServerDoesNotCompleteFailsTheFile() throws Exception {
        // A directory with the target name, so the server cannot store a.txt while sub/b.txt still
        // goes up.
        Files.createDirectories( home.resolve( "out/a.txt" ) ); // the server cannot store a.txt there
        String printed = run();

        // Only the last summary counts. If the text is absent, lastIndexOf gives -1 and substring
        // throws, which fails the test.
        String summary = printed.substring( printed.lastIndexOf( "ftp put - totalCount" ) );
        assertTrue( summary.contains( "\"desc\":\"upload file failed\",\"name\":\"a.txt\"" ), summary );
        assertEquals( "beta", read( home.resolve( "out/sub/b.txt" ) ) );
    }

    @Test
    void userWhoMayNotWriteFailsEachFileWithoutWaiting() throws Exception {
        long start = System.nanoTime();
        String printed = run( "PUT_USER=" + LocalServers.READER );

        // 30 s in nanoseconds: a refused upload must fail at once rather than wait for a reply.
        assertTrue( System.nanoTime() - start < 30_000_000_000L, "no wait for a reply the refused upload never gets" );
        String summary = printed.substring( printed.lastIndexOf( "ftp put - totalCount" ) );
        assertTrue( summary.contains( "\"desc\":\"upload file failed\",\"name\":\"a.txt\"" ), summary );
        assertFalse( Files.exists( home.resolve( "out/a.txt" ) ) );
    }

    static void write( Path file, String content ) throws Exception {
        Files.createDirectories( file.getParent() );
        Files.write( file, content.getBytes( StandardCharsets.UTF_8 ) );
    }

    static String read( Path file ) throws Exception {
        return new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 );
    }

    static long names( Path dir, String regex ) {
        String[] list = dir.toFile().list();
        // list() gives null when the folder does not exist, which counts as 0.
        return list == null ? 0 : Arrays.stream( list ).filter( n -> n.matches( regex ) ).count();
    }
}

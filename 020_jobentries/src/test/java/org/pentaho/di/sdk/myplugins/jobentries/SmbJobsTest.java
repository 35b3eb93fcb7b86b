/*
 * Tests the smb_get_put job against a single smbd that is started once for the whole class, in a
 * temporary directory, on a free port. Before each test, the share is emptied and refilled with
 * in/a.txt and in/sub/b.txt. Each test gets a fresh work directory for local files. Every run
 * fills the job's placeholders through LocalServers.runJob. The tests check the captured output
 * for JOB_ERROR and entry results, and check which files exist on the share and locally. The file
 * helpers and JOB_ERROR come from FtpJobsTest.
 */
package org.pentaho.di.sdk.myplugins.jobentries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pentaho.di.sdk.myplugins.jobentries.FtpJobsTest.JOB_ERROR;
import static org.pentaho.di.sdk.myplugins.jobentries.FtpJobsTest.names;
import static org.pentaho.di.sdk.myplugins.jobentries.FtpJobsTest.read;
import static org.pentaho.di.sdk.myplugins.jobentries.FtpJobsTest.write;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job smb_get_put run from Main against a local smbd: SMB get (JobEntrySmbGet) of share/in, SMB put
 * (JobEntrySmbPut) to share/out, and only when the put reports success an SMB get of share/out.
 */
class SmbJobsTest {

    /**
     * These fields are static because the BeforeAll and AfterAll methods that set them are static.
     */
    static Path dir;
    static LocalServers.Samba samba;

    @TempDir
    Path work;

    @BeforeAll
    static void startSamba() throws Exception {
        dir = Files.createTempDirectory( "je-smb" );
        samba = new LocalServers.Samba( dir, LocalServers.freePort() );
    }

    @AfterAll
    static void stopSamba() throws Exception {
        // If the constructor stopped early, for example because smbd is missing, samba stays null,
        // but dir was already created and is still deleted.
        if ( samba != null ) {
            samba.close();
        }
        FileUtils.deleteDirectory( dir.toFile() );
    }

    @BeforeEach
    void shareFiles() throws Exception {
        // Emptying the share also removes any out folder left by an earlier test, which the
        // assertions that out does not exist depend on.
        FileUtils.cleanDirectory( samba.share.toFile() );
        write( samba.share.resolve( "in/a.txt" ), "alpha" );
        write( samba.share.resolve( "in/sub/b.txt" ), "beta" );
    }

    private String run( String multi, String conflict, String password ) throws Exception {
        return run( multi, conflict, password, "false" );
    }

    private String run( String multi, String conflict, String password, String keySwitch ) throws Exception {
        return LocalServers.runJob( "smb_get_put", "SMB_PORT=" + samba.port, "SMB_PASSWORD=" + password,
                "WORK=" + work, "MULTI=" + multi, "CONFLICT=" + conflict, "KEY_SWITCH=" + keySwitch );
    }

    @Test
    void getThenPutReportsSuccessAndOverwritesOrRenamesInTheSubfolder() throws Exception {
        // The first run uses MULTI true. It fetches in to local, puts to out, and fetches out back
        // into back.
        assertFalse( run( "true", "104001", LocalServers.PASSWORD ).contains( JOB_ERROR ) );
        assertEquals( "alpha", read( work.resolve( "local/a.txt" ) ) );
        assertEquals( "beta", read( samba.share.resolve( "out/sub/b.txt" ) ) );
        // the last entry runs only on the put's success
        assertEquals( "beta", read( work.resolve( "back/sub/b.txt" ) ) );

        // The sources are rewritten so the next run shows whether the existing out files are
        // replaced.
        write( samba.share.resolve( "in/a.txt" ), "alpha2" );
        write( samba.share.resolve( "in/sub/b.txt" ), "beta2" );
        assertFalse( run( "false", "104001", LocalServers.PASSWORD ).contains( JOB_ERROR ) );
        assertEquals( "alpha2", read( samba.share.resolve( "out/a.txt" ) ) );
        assertEquals( "beta2", read( samba.share.resolve( "out/sub/b.txt" ) ) );

        // With conflict value 104003, exactly one extra a file and one extra b file appear, each
        // named with "_" and 17 digits before the extension.
        assertFalse( run( "false", "104003", LocalServers.PASSWORD ).contains( JOB_ERROR ) );
        assertEquals( 1, names( samba.share.resolve( "out" ), "a_\\d{17}\\.txt" ) );
        assertEquals( 1, names( samba.share.resolve( "out/sub" ), "b_\\d{17}\\.txt" ) );
        // Comparing sorted sets ignores listing order, and checks that the share root holds only
        // in and out.
        assertEquals( new TreeSet<>( Arrays.asList( "in", "out" ) ),
                new TreeSet<>( Arrays.asList( samba.share.toFile().list() ) ), "nothing written beside share/out" );
    }

    @Test
    void keywordDictionaryThatFailsToLoadFailsTheGet() throws Exception {
        // Pointing the dictionary directory at a folder that does not exist makes the keyword
        // dictionary fail to load once KEY_SWITCH is true.
        System.setProperty( "kwf.dict.dir", work.resolve( "no-dict" ).toString() );

        String out = run( "false", "104001", LocalServers.PASSWORD, "true" );
        assertTrue( out.contains( JOB_ERROR ) );
        // The captured output is passed as the failure message, so a failing assertion shows the
        // job log.
        assertTrue( out.contains( "Finished job entry [smb get] (result=[false])" ), out );
        assertFalse( out.contains( "Starting entry [smb put]" ) );
        assertFalse( Files.exists( samba.share.resolve( "out" ) ) );
    }

    @Test
    void portThatFormsNoShareUrlFailsTheGet() throws Exception {
        // The port placeholder is filled with text that is not a number, which the get should
        // reject.
        String out = LocalServers.runJob( "smb_get_put", "SMB_PORT=44x", "SMB_PASSWORD=" + LocalServers.PASSWORD,
                "WORK=" + work, "MULTI=false", "CONFLICT=104001", "KEY_SWITCH=false" );
        assertTrue( out.contains( "Finished job entry [smb get] (result=[false])" ), out );
    }

    @Test
    void wrongPasswordFailsTheJob() throws Exception {
        // A rejected login must leave no local copy and no out folder on the share.
        assertTrue( run( "false", "104001", "wrong" ).contains( JOB_ERROR ) );
        assertFalse( Files.exists( work.resolve( "local/a.txt" ) ) );
        assertFalse( Files.exists( samba.share.resolve( "out" ) ) );
    }
}

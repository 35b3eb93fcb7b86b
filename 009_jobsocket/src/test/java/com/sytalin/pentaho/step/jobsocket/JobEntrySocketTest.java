/*
 * Exercises the socket job through Main in three cases: a free port, which must still be bound
 * after main returns; port 0, which must print one expected message and not the job error message;
 * and a port already bound, which must end a MainRunner run with status 404. Test ports come from
 * binding a ServerSocket to port 0.
 */
package com.sytalin.pentaho.step.jobsocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sytalin.pentaho.Main;
import com.sytalin.pentaho.MainRunner;

class JobEntrySocketTest {

	/**
	 * Binding to port 0 makes the system pick an unused port; the socket is closed on return, so
	 * the port is unbound again when the job binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void runsFromMainAndHoldsThePort() throws Exception {
		int port = freePort();
		Main.main(new String[] { "job", "socket", "BASIC", "PORTA=" + port });
		// a second instance cannot take the port while this process lives
		assertThrows(BindException.class, () -> new ServerSocket(port).close());
	}

	@Test
	void withoutPortOnlyPrints() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Main.main(new String[] { "job", "socket", "BASIC", "PORTA=0" });
		} finally {
			System.setOut(console);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("Nao foi informada nenhuma porta"), printed);
		assertTrue(!printed.contains("Erro ao tentar executar o job"), printed);
	}

	@Test
	void aTakenPortEndsTheProcessWithStatus404(@TempDir Path work) throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			MainRunner run = MainRunner.run(work, false, "job", "socket", "BASIC", "PORTA=" + taken.getLocalPort());
			// An exit status reaches the parent as its low byte, so 404 is compared as 404 & 0xff
			// = 148, that is 404 - 256.
			assertEquals(404 & 0xff, run.exitCode, run.output);
		}
	}
}

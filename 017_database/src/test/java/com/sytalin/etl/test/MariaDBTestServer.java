/*
 * start() first initialises a data folder with the install tool and picks a free port. It then
 * launches the server process on that port and polls connect("") until a connection succeeds, the
 * process dies, or 60 s pass. An instance holds the temp folder, the port and the process; connect
 * and execute open JDBC connections through a jdbc:mariadb URL. Callers must call close when done,
 * which stops the process and deletes the folder; a failed start closes itself before throwing.
 */
package com.sytalin.etl.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Test helper: a private MariaDB server (Debian mariadb-server binaries) on 127.0.0.1, with a fresh
 * data folder in a temp directory and a free port; user root without password. Close it to stop the
 * server and delete its folder.
 */
public final class MariaDBTestServer implements AutoCloseable {
  private final Path dir;
  private final int port;
  private final Process process;

  private MariaDBTestServer(Path dir, int port, Process process) {
    this.dir = dir;
    this.port = port;
    this.process = process;
  }

  /**
   * Each name is tried across all four folders before the next name is tried, so
   * "mariadb-install-db" in any folder wins over "mysql_install_db" in any folder. The first
   * executable path found is returned.
   */
  private static String find(String... candidates) {
    for (String c : candidates) {
      for (String folder : new String[] { "/usr/sbin", "/usr/bin", "/usr/local/bin", "/usr/local/sbin" }) {
        File f = new File(folder, c);
        if (f.canExecute()) {
          return f.getPath();
        }
      }
    }
    throw new IllegalStateException("MariaDB not installed (Debian package mariadb-server): none of "
        + Arrays.toString(candidates));
  }

  private static void runAndWait(List<String> cmd, File log) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    // The command fails if it is still running after 120 s or exits with a non-zero code;
    // destroyForcibly stops it in the timeout case. The merged output written to the log file
    // becomes part of the exception message.
    if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
      p.destroyForcibly();
      throw new IOException("Command failed: " + cmd + "\n" + new String(Files.readAllBytes(log.toPath())));
    }
  }

  public static MariaDBTestServer start() throws Exception {
    Path dir = Files.createTempDirectory("mariadb-test");
    String user = System.getProperty("user.name");
    Path data = dir.resolve("data");
    // With --no-defaults, no option file outside these arguments changes the data folder or the
    // port.
    runAndWait(Arrays.asList(find("mariadb-install-db", "mysql_install_db"), "--no-defaults",
        "--datadir=" + data, "--user=" + user, "--auth-root-authentication-method=normal", "--skip-test-db"),
        dir.resolve("install.log").toFile());
    int port;
    // Binding port 0 makes the OS choose a free port; the socket is closed again so that the
    // server can bind that number.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // The socket, pid file and log all go into the temp folder, so the folder deletion in close
    // removes them.
    Process process = new ProcessBuilder(find("mariadbd", "mysqld"), "--no-defaults", "--datadir=" + data,
        "--user=" + user, "--bind-address=127.0.0.1", "--port=" + port, "--socket=" + dir.resolve("mysqld.sock"),
        "--pid-file=" + dir.resolve("mysqld.pid"), "--skip-log-bin", "--innodb-buffer-pool-size=16M")
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start();
    MariaDBTestServer server = new MariaDBTestServer(dir, port, process);
    // Polls every 200 ms. On failure the log is read before close, because close deletes the
    // folder that holds it; the last SQLException becomes the cause of the thrown IOException.
    long deadline = System.currentTimeMillis() + 60000;
    while (true) {
      // The connection only proves the server accepts logins, so it is closed at once.
      try (Connection c = server.connect("")) {
        return server;
      } catch (SQLException notReady) {
        if (!process.isAlive() || System.currentTimeMillis() > deadline) {
          String log = new String(Files.readAllBytes(dir.resolve("server.log")));
          server.close();
          throw new IOException("MariaDB did not start:\n" + log, notReady);
        }
        Thread.sleep(200);
      }
    }
  }

  public String getHost() {
    return "127.0.0.1";
  }

  public int getPort() {
    return port;
  }

  public String getUser() {
    return "root";
  }

  public String getPassword() {
    return "";
  }

  public Connection connect(String database) throws SQLException {
    // An empty database name gives a URL ending in "/", which connects without a default database.
    return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + port + "/" + database, getUser(), getPassword());
  }

  /** Runs SQL statements (setup of a test), in the given database ("" for none). */
  public void execute(String database, String... statements) throws SQLException {
    try (Connection c = connect(database); Statement st = c.createStatement()) {
      for (String sql : statements) {
        st.execute(sql);
      }
    }
  }

  public void close() throws IOException, InterruptedException {
    // destroy asks the process to end and gets 30 s; after that it is killed forcibly, with a
    // further 10 s wait.
    process.destroy();
    if (!process.waitFor(30, TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    }
    try (Stream<Path> files = Files.walk(dir)) {
      // Reverse order puts each child before its parent folder, so every folder is already empty
      // when it is deleted; failed deletes are ignored.
      files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
  }
}

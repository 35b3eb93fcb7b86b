// Stand-in for the ETL host's slave server: an HTTP server (JDK) on the configured host name and port, behind
// Basic authentication with the configured user and password, serving the server status at {@code
// /kettle/status} (text; XML with {@code ?xml=Y}).
package org.pentaho.di.www;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.di.cluster.SlaveServer;
import org.pentaho.di.core.Const;
import org.pentaho.di.core.logging.LogChannel;
import org.pentaho.di.core.logging.LogChannelInterface;
import org.pentaho.di.core.xml.XMLHandler;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ETL host's slave server: an HTTP server (JDK) on the configured host name and port,
 * behind Basic authentication with the configured user and password, serving the server status at
 * {@code /kettle/status} (text; XML with {@code ?xml=Y}). Binding a port in use throws
 * {@link java.net.BindException}.
 */
public class Carte {
  private static final LogChannelInterface LOG = new LogChannel("Carte");

  private final SlaveServerConfig config;
  private final HttpServer server;
  private final Date started = new Date();

  public Carte(final SlaveServerConfig config) throws IOException {
    this.config = config;
    final SlaveServer slave = config.getSlaveServer();
    int port = Integer.parseInt(slave.getPort().trim());
    server = HttpServer.create(new InetSocketAddress(slave.getHostname(), port), 0);
    HttpContext context = server.createContext("/kettle/status", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        boolean xml = query != null && query.contains("xml=Y");
        byte[] body = (xml ? statusXml() : statusText()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (xml ? "text/xml" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    });
    context.setAuthenticator(new BasicAuthenticator("Carte") {
      public boolean checkCredentials(String user, String password) {
        return user.equals(slave.getUsername()) && password.equals(slave.getPassword());
      }
    });
  }

  private String statusText() {
    SlaveServer s = config.getSlaveServer();
    return "Server status" + Const.CR + "name: " + s.getName() + Const.CR + "status: Online" + Const.CR
        + "master: " + (s.isMaster() ? "Y" : "N") + Const.CR + "started: "
        + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(started) + Const.CR + "max_log_lines: "
        + config.getMaxLogLines() + Const.CR + "max_log_timeout_minutes: " + config.getMaxLogTimeoutMinutes()
        + Const.CR + "object_timeout_minutes: " + config.getObjectTimeoutMinutes() + Const.CR;
  }

  private String statusXml() {
    SlaveServer s = config.getSlaveServer();
    return XMLHandler.getXMLHeader() + "<serverstatus>" + XMLHandler.addTagValue("statusdesc", "Online")
        + XMLHandler.addTagValue("name", s.getName()) + XMLHandler.addTagValue("master", s.isMaster())
        + XMLHandler.addTagValue("uptime", System.currentTimeMillis() - started.getTime())
        + XMLHandler.addTagValue("max_log_lines", config.getMaxLogLines())
        + XMLHandler.addTagValue("max_log_timeout_minutes", config.getMaxLogTimeoutMinutes())
        + XMLHandler.addTagValue("object_timeout_minutes", config.getObjectTimeoutMinutes())
        + "<transstatuslist/><jobstatuslist/></serverstatus>" + Const.CR;
  }

  public void start() {
    server.start();
    SlaveServer s = config.getSlaveServer();
    LOG.logBasic("Carte started on " + s.getHostname() + ":" + s.getPort());
  }

  /** Starts the server and blocks while it runs; a port in use throws BindException. */
  public static void runCarte(SlaveServerConfig config) throws Exception {
    Carte carte = new Carte(config);
    carte.start();
    Thread.currentThread().join();
  }
}

// Stand-in for the virus-detection service that the FTP and SMB get entries (020/021) call at their
// virusDetectionUrl; the service is not served by any registry. Written from the entries' own call:
// POST {"path","md5"} with header "token", answer {"code":"1","result":<true = risky>}, any other
// answer failing the file.
package com.sytalin.etl.virusscan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Judges the file a request names, on this machine: it reads the file at {@code path}, checks
 * that its MD5 is the one sent (else the file is not the one the caller checked, and the answer is
 * an error), and calls it risky when it holds any line of the signatures file (UTF-8, one
 * signature a line, blank lines and lines starting with # left out; read again for each request).
 * With a token given at start, a request with another token gets an error answer.
 * <p>
 * Start: {@code java VirusScanService.java PORT SIGNATURES [TOKEN]}; it serves
 * {@code http://127.0.0.1:PORT/scan} and prints one line per request.
 */
public final class VirusScanService {

    private VirusScanService() {
    }

    public static void main( String[] args ) throws IOException {
        if ( args.length < 2 ) {
            System.err.println( "usage: VirusScanService PORT SIGNATURES_FILE [TOKEN]" );
            System.exit( 2 );
        }
        HttpServer server = start( Integer.parseInt( args[ 0 ] ), Paths.get( args[ 1 ] ),
                args.length > 2 ? args[ 2 ] : null );
        System.out.println( "virus detection on http://127.0.0.1:" + server.getAddress().getPort() + "/scan" );
    }

    /** Serves {@code /scan} on 127.0.0.1:{@code port}; {@code token} null accepts any token. */
    public static HttpServer start( int port, Path signatures, String token ) throws IOException {
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/scan", exchange -> {
            String answer = judge( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ),
                    exchange.getRequestHeaders().getFirst( "token" ), signatures, token );
            send( exchange, answer );
        } );
        server.start();
        return server;
    }

    static String judge( String body, String sentToken, Path signatures, String token ) {
        String path = field( body, "path" );
        String md5 = field( body, "md5" );
        String verdict;
        if ( token != null && !token.equals( sentToken ) ) {
            verdict = error( path, "token refused" );
        } else if ( path == null || md5 == null ) {
            verdict = error( path, "path and md5 are required" );
        } else {
            try {
                byte[] content = Files.readAllBytes( Paths.get( path ) );
                if ( !md5.equalsIgnoreCase( HexFormat.of().formatHex( MessageDigest.getInstance( "MD5" ).digest( content ) ) ) ) {
                    verdict = error( path, "md5 differs from the file's" );
                } else {
                    boolean risky = false;
                    for ( String line : Files.readAllLines( signatures, StandardCharsets.UTF_8 ) ) {
                        if ( !line.isBlank() && !line.startsWith( "#" )
                                && indexOf( content, line.getBytes( StandardCharsets.UTF_8 ) ) >= 0 ) {
                            risky = true;
                            break;
                        }
                    }
                    System.out.println( path + ": " + ( risky ? "risky" : "clean" ) );
                    verdict = "{\"code\":\"1\",\"result\":" + risky + "}";
                }
            } catch ( IOException | NoSuchAlgorithmException e ) {
                verdict = error( path, "cannot read the file" );
            }
        }
        return verdict;
    }

    private static String error( String path, String message ) {
        System.out.println( path + ": error, " + message );
        return "{\"code\":\"0\",\"message\":\"" + message + "\"}";
    }

    private static int indexOf( byte[] content, byte[] signature ) {
        outer:
        for ( int i = 0; i <= content.length - signature.length; i++ ) {
            for ( int j = 0; j < signature.length; j++ ) {
                if ( content[ i + j ] != signature[ j ] ) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The string value of {@code key} in the request's flat JSON object, unescaped; null if absent. */
    private static String field( String json, String key ) {
        Matcher m = Pattern.compile( "\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"" ).matcher( json );
        if ( !m.find() ) {
            return null;
        }
        String v = m.group( 1 );
        StringBuilder out = new StringBuilder();
        for ( int i = 0; i < v.length(); i++ ) {
            char c = v.charAt( i );
            if ( c != '\\' ) {
                out.append( c );
                continue;
            }
            char e = v.charAt( ++i );
            switch ( e ) {
                case 'u':
                    out.append( (char) Integer.parseInt( v.substring( i + 1, i + 5 ), 16 ) );
                    i += 4;
                    break;
                case 'n':
                    out.append( '\n' );
                    break;
                case 'r':
                    out.append( '\r' );
                    break;
                case 't':
                    out.append( '\t' );
                    break;
                default:
                    out.append( e );
            }
        }
        return out.toString();
    }

    private static void send( HttpExchange exchange, String answer ) throws IOException {
        byte[] bytes = answer.getBytes( StandardCharsets.UTF_8 );
        exchange.getResponseHeaders().set( "Content-Type", "application/json;charset=UTF-8" );
        exchange.sendResponseHeaders( 200, bytes.length );
        try ( OutputStream out = exchange.getResponseBody() ) {
            out.write( bytes );
        }
    }
}

/*
 * Parses the command-line arguments of a Spark driver and hands them to SparkContextDriver, which
 * is then run. ArgHandler reads two positional values, a request id and a daemon URL, followed by
 * nine key=value pairs. checkArgs first validates the count and shape of the arguments. The pairs
 * are then folded into a map, typed fields are filled from it with defaults for blank timeouts and
 * thread count, and any keytab file named in it must exist. Any violation throws before the driver
 * is built.
 */
package org.pentaho.pdi.spark.driver;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.i18n.BaseMessages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkWebSocketMain {

    /**
     * Class against which BaseMessages resolves the message keys below.
     */
    private static Class<?> PKG = SparkWebSocketMain.class;

    private static final Logger LOG = LoggerFactory.getLogger( SparkWebSocketMain.class );
    /**
     * Template for toString; its eleven placeholders are filled in the order in which toString
     * passes the fields.
     */
    private static final String ARGS_STR =
            "ArgHandler{driverSecurityPrincipal=%s, driverSecurityKeytab=%s, requestId='%s', "
                    + "daemonURL='%s', proxyingUser=%s, proxyKeytab=%s, disableProxyUser=%s, driverMaxLivingTimeout=%s, "
                    + "driverMaxIdleTimeout=%s, maxRequestThreads=%s, driverWebsocketMaxMessageBufferSize=%s}";
    private static final String EXP_ARG_FORM = "SparkContextBootstrapper.ExpectingArgumentsOfKeyForm";
    private static final String EXP_ARG_NUMBER = "SparkContextBootstrapper.ExpectingArguments";
    private static final String MISSING_FILES =  "SparkContextBootstrapper.MissingFiles";
    /**
     * Keys expected on the left of the key=value arguments; a key not among them is still stored
     * in the map but never read.
     */
    private static final String KRB_PRINCIPAL = "kerberosPrincipal";
    private static final String KEYTAB_LOCATION = "keytabLocation";
    private static final String DRV_SEC_PRINC = "driver.security.principal";
    private static final String DRV_SEC_KEYTAB = "driver.security.keytabLocation";
    private static final String DSB_PRX_USER = "disableProxyUser";
    private static final String DRV_MAX_LIV_TOUT = "driverMaxLivingTimeout";
    private static final String DRV_MAX_IDLE_TOUT = "driverMaxIdleTimeout";
    private static final String MAX_REQ_THREADS = "maxRequestThreads";
    private static final String DRV_MAX_MSG_BUFFER_SIZE = "driverWebsocketMaxMessageBufferSize";
    /**
     * Used as the regular expression for String.split; an equals sign has no special meaning
     * there, so it splits on each literal equals sign.
     */
    private static final String EQUAL = "=";
    /**
     * A value spelled literally as null is read as an empty string, so it is treated like a
     * missing value.
     */
    private static final String NULL = "null";
    //1hr timeout by default
    static final long DFT_DRV_MAX_LIV_TOUT = 60 * 60 * 1000;
    //15mins idle timeout by default
    static final long DFT_DRV_MAX_IDLE_TOUT = 15 * 60 * 1000;
    //Default maxRequestThreads value
    static final int DFT_MAX_REQ_THREADS = 0;

    private SparkWebSocketMain() { }

    /**
     * Fails fast: ArgHandler throws on a bad argument list or a missing keytab before any driver
     * is created.
     */
    public static void main( final String[] params ) throws Exception {
        ArgHandler args = new ArgHandler( params );
        LOG.debug( args.toString() );
        SparkContextDriver sparkContextDriver = new SparkContextDriver( args );
        sparkContextDriver.run();
    }

    protected static class ArgHandler {
        //Strings
        final String driverSecurityPrincipal;
        final String driverSecurityKeytab;
        final String requestId;
        final String daemonURL;
        final String proxyingUser;
        final String proxyKeytab;
        //Long
        final long maxDriverLivingTime;
        final long maxDriverIdleTime;
        //int
        final int maxRequestThreads;
        final boolean disableProxyUser;
        final int driverWebsocketMaxMessageBufferSize;
        /**
         * Two positional arguments plus nine key=value arguments; checkArgs demands exactly this
         * count.
         */
        static final int NUM_ARGS = 11;

        ArgHandler( String[] args ) throws FileNotFoundException {
            checkArgs( args );
            requestId = args[0];
            daemonURL = args[1];


            // Each of args[2] to args[10] becomes one map entry through getKey and getVal; a key
            // given twice makes Collectors.toMap throw IllegalStateException.
            Map<String, String> mappedParams =
                    Arrays.stream( Arrays.copyOfRange( args, 2, NUM_ARGS ) )
                            .collect( Collectors.toMap( getKey(), getVal() ) );


            proxyingUser = mappedParams.get( KRB_PRINCIPAL );
            proxyKeytab = mappedParams.get( KEYTAB_LOCATION );
            driverSecurityPrincipal = mappedParams.get( DRV_SEC_PRINC );
            driverSecurityKeytab = mappedParams.get( DRV_SEC_KEYTAB );
            // An absent or empty value gives false; only a case-insensitive true gives true.
            disableProxyUser = Boolean.valueOf( mappedParams.get( DSB_PRX_USER ) );

            // A blank or missing value takes the default; otherwise the text must parse as a long,
            // e.g. driverMaxLivingTimeout=7200000 gives 7200000 instead of 3600000.
            maxDriverLivingTime = StringUtils.isNotBlank( mappedParams.get( DRV_MAX_LIV_TOUT ) ) ?
                    Long.valueOf( mappedParams.get( DRV_MAX_LIV_TOUT ) ) :
                    DFT_DRV_MAX_LIV_TOUT;

            maxDriverIdleTime = StringUtils.isNotBlank( mappedParams.get( DRV_MAX_IDLE_TOUT ) ) ?
                    Long.valueOf( mappedParams.get( DRV_MAX_IDLE_TOUT ) ) :
                    DFT_DRV_MAX_IDLE_TOUT;

            // Same rule as the timeouts, with 0 as the default.
            maxRequestThreads = StringUtils.isNotBlank( mappedParams.get( MAX_REQ_THREADS ) ) ?
                    Integer.valueOf( mappedParams.get( MAX_REQ_THREADS ) ) :
                    DFT_MAX_REQ_THREADS;

            // There is no default here: an empty or absent value makes Integer.valueOf throw
            // NumberFormatException, so this key must carry an integer.
            driverWebsocketMaxMessageBufferSize =
                    Integer.valueOf( mappedParams.get( DRV_MAX_MSG_BUFFER_SIZE ) );

            // Blank keytab paths are skipped, so only keytabs that are actually given are required
            // to exist.
            checkFilesExistIfSpecified( proxyKeytab, driverSecurityKeytab );
        }

        /**
         * Collects every non-empty name whose File does not exist and reports all of them together
         * in one FileNotFoundException.
         */
        private void checkFilesExistIfSpecified( String... filenames ) throws FileNotFoundException {
            List<File> missingFiles = Arrays.stream( filenames )
                    .filter( ( (Predicate<String>) Strings::isNullOrEmpty ).negate() )
                    .map( File::new )
                    .filter( ( (Predicate<File>) File::exists ).negate() )
                    .collect( Collectors.toList() );
            if ( !missingFiles.isEmpty() ) {
                throw new FileNotFoundException( BaseMessages.getString(
                        PKG, MISSING_FILES, Arrays
                                .toString( missingFiles.toArray() ) )
                );
            }
        }

        private void checkArgs( String[] args ) {
            Preconditions.checkArgument( args != null && args.length == NUM_ARGS,
                    BaseMessages.getString( PKG, EXP_ARG_NUMBER, NUM_ARGS ) );
            Arrays.stream( Arrays.copyOfRange( args, 2, NUM_ARGS ) ).forEach( arg -> {
                // split drops trailing empty strings, so key= yields one part and is accepted as
                // an empty value, while a=b=c yields three parts and is rejected.
                String[] parts = arg.split( EQUAL );
                Preconditions.checkArgument( parts.length == 1 ||  parts.length == 2 ,
                        BaseMessages.getString( PKG, EXP_ARG_FORM ) );
            } );
        }

        private Function<String, String> getKey() {
            return el -> el.split( EQUAL )[0];
        }

        /**
         * Returns the text after the equals sign, or an empty string when there is none or it
         * reads null; e.g. disableProxyUser=true gives true, and kerberosPrincipal=null gives an
         * empty string.
         */
        private Function<String, String> getVal() {
            return val ->  {
                String[] parts = val.split( EQUAL );
                return parts.length == 2 && !parts[1].equals( NULL )? parts[1] : "";
            };
        }

        @Override public String toString() {
            return String.format( ARGS_STR, driverSecurityPrincipal, driverSecurityKeytab, requestId, daemonURL,
                    proxyingUser,
                    proxyKeytab, Boolean.toString( disableProxyUser ), maxDriverLivingTime, maxDriverIdleTime,
                    maxRequestThreads,
                    driverWebsocketMaxMessageBufferSize );
        }
    }
}

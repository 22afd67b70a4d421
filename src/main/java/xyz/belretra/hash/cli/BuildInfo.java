/*
 * Loads build-info.properties once, when the class is first used, and serves its group, artifact,
 * version and build date; when the resource is absent, every getter returns null.
 */
package xyz.belretra.hash.cli;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

/**
 * What Maven wrote into build-info.properties when it built this program.
 */
public class BuildInfo {
    private static final Properties props = new Properties();
    static {
        // The resource is looked up beside this class; a read failure makes class initialization
        // fail.
        try( InputStream in = BuildInfo.class.getResourceAsStream("build-info.properties") ){
            if( in!=null ){
                props.load(in);
            }
        } catch (IOException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static String getGroupID(){
        return props.getProperty("group");
    }

    public static String getArtifactID(){
        return props.getProperty("artifact");
    }

    public static String getVersion(){
        return props.getProperty("version");
    }

    /**
     * @return when it was built, null where that is unknown
     */
    public static Date getBuildDate(){
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The quoted 'Z' is literal text, so the zone must be set here or the time would be read
        // in the local zone.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // A missing buildDate defaults to the empty text, which fails to parse and so gives
            // null.
            return fmt.parse(props.getProperty("buildDate", ""));
        } catch (ParseException ex) {
            return null;
        }
    }
}

package xyz.belretra.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Input/output helpers.
 */
public class IOFun {
    /**
     * Reads the whole text behind the URL.
     * @param url where to read
     * @param cs charset of the text
     * @return the text
     * @throws IOException when it can't be read
     */
    public static String readText(URL url, Charset cs) throws IOException {
        try( InputStream in = url.openStream() ){
            return new String(in.readAllBytes(), cs);
        }
    }
}

package xyz.belretra.xml;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import xyz.belretra.fs.File;

/**
 * Writes beans and lists as XML documents, through java.beans.XMLEncoder.
 */
public class XmlCoder {
    /**
     * Replaces the content of the file with the object as an XML document.
     */
    public void writeXml(File file, Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( XMLEncoder enc = new XMLEncoder(bytes, "UTF-8", true, 0) ){
            enc.writeObject(value);
        }
        file.writeText(bytes.toString(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }
}

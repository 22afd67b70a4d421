package xyz.belretra.fs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * A file or folder of a FileSystem. The path stays as it was given.
 */
public class File {
    private final FileSystem fs;
    private final java.io.File file;

    File(FileSystem fs, java.io.File file){
        this.fs = fs;
        this.file = file;
    }

    /**
     * @return the java.io.File of this path
     */
    public java.io.File toFile(){
        return file;
    }

    public boolean isExists(){
        return file.exists();
    }

    public boolean isFile(){
        return file.isFile();
    }

    public String getPath(){
        return file.getPath();
    }

    public String getName(){
        return file.getName();
    }

    /**
     * @return the folder of this path, null where the path names none
     */
    public File getParent(){
        String parent = file.getParent();
        return parent==null ? null : fs.get(parent);
    }

    public boolean mkdirs(){
        return file.mkdirs();
    }

    public long getLength(){
        return file.length();
    }

    public InputStream openRead() throws IOException {
        return new FileInputStream(file);
    }

    public String readText(Charset cs) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), cs);
    }

    /**
     * Replaces the content of the file with the text.
     */
    public void writeText(String text, Charset cs) throws IOException {
        Files.write(file.toPath(), text.getBytes(cs));
    }

    @Override
    public String toString(){
        return getPath();
    }
}

package xyz.belretra.cbuffer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random access to the bytes of a file.
 */
public class CFileBuffer implements AutoCloseable {
    private final RandomAccessFile raf;

    /**
     * Opens the file.
     * @param file the file
     * @param writeable true to open it for writing too, false to only read it
     * @throws IOException when it can't be opened
     */
    public CFileBuffer(File file, boolean writeable) throws IOException {
        raf = new RandomAccessFile(file, writeable ? "rw" : "r");
    }

    public long getSize() throws IOException {
        return raf.length();
    }

    /**
     * Reads up to len bytes at the offset of the file.
     * @return the count of bytes read, -1 at the end of the file
     */
    public int read(long offset, byte[] buff, int begin, int len) throws IOException {
        raf.seek(offset);
        return raf.read(buff, begin, len);
    }

    public void close() throws IOException {
        raf.close();
    }
}

package xyz.belretra.fs;

/**
 * The local disk. A relative path is taken against the working directory.
 */
public class FileSystem {
    /**
     * @param path a path as the user typed it
     * @return the file at that path, which may not exist
     */
    public File get(String path){
        return new File(this, new java.io.File(path));
    }
}

package xyz.belretra.fs;

/**
 * The file systems of this program.
 */
public class FileSystems {
    private static final FileSystems inst = new FileSystems();
    private final FileSystem local = new FileSystem();

    public static FileSystems get(){
        return inst;
    }

    /**
     * @return the file system of the local disk
     */
    public FileSystem getDefault(){
        return local;
    }
}

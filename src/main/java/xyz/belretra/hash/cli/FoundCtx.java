package xyz.belretra.hash.cli;

import xyz.belretra.fs.File;

/**
 * A file as templates see it: ${path}, ${md5} and ${sha1}.
 */
public class FoundCtx {
    private final File file;

    public FoundCtx(File file){
        this.file = file;
    }

    public String getPath(){
        return file.getPath();
    }

    public String getMd5(){
        return Hashes.get().hashMD5(file.toFile());
    }

    public String getSha1(){
        return Hashes.get().hashSHA1(file.toFile());
    }
}

package xyz.belretra.hash.cli;

import xyz.belretra.fs.File;

/**
 * A hash file as templates see it: ${hashFile.name}.
 */
public class FileCtx {
    private final File file;

    public FileCtx(File file){
        this.file = file;
    }

    public String getName(){
        return file.getName();
    }
}

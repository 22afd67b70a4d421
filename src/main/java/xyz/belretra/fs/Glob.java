package xyz.belretra.fs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import xyz.belretra.collection.Func1;

/**
 * Finds the files whose paths match a glob pattern, as java.nio reads "glob:" patterns: * and ?
 * within a name, ** across folders, {a,b} for either.
 */
public class Glob {
    private final String pattern;
    private Func1<Object, File> matched;
    private Func1<Object, File> skipped;
    private FileSystem fs = FileSystems.get().getDefault();

    private Glob(String pattern){
        this.pattern = pattern;
    }

    public static Glob parse(String pattern){
        return new Glob(pattern);
    }

    /**
     * @param matched called with each file that matches
     */
    public Glob matched(Func1<Object, File> matched){
        this.matched = matched;
        return this;
    }

    /**
     * @param skipped called with each file that does not match
     */
    public Glob skipped(Func1<Object, File> skipped){
        this.skipped = skipped;
        return this;
    }

    public Glob fs(FileSystem fs){
        this.fs = fs;
        return this;
    }

    /**
     * Walks the regular files below the pattern's leading folders that hold no wildcard (the
     * working directory where the first name has one).
     * @return the files that match, in the order walked
     */
    public Iterable<File> find(){
        int wildcard = 0;
        while( wildcard < pattern.length() && "*?[{".indexOf(pattern.charAt(wildcard)) < 0 ){
            wildcard++;
        }
        int cut = pattern.lastIndexOf('/', wildcard - 1);
        Path start = Paths.get(cut < 0 ? "" : cut == 0 ? "/" : pattern.substring(0, cut));
        PathMatcher matcher = java.nio.file.FileSystems.getDefault().getPathMatcher("glob:" + pattern);

        List<File> found = new ArrayList<File>();
        if( !Files.isDirectory(start) ){
            return found;
        }
        List<Path> paths;
        try( Stream<Path> walk = Files.walk(start) ){
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        for( Path p : paths ){
            File f = fs.get(p.toString());
            if( matcher.matches(p) ){
                found.add(f);
                if( matched!=null ){
                    matched.apply(f);
                }
            }else if( skipped!=null ){
                skipped.apply(f);
            }
        }
        return found;
    }
}

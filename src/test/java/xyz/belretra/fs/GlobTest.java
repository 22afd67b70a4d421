/*
 * Checks that Glob picks and skips files in a temporary folder the way java.nio glob patterns read
 * them.
 */
package xyz.belretra.fs;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import xyz.belretra.collection.Func1;

public class GlobTest {
    /**
     * Returns the names of the matched files and appends the skipped names to the caller's list,
     * which keeps growing across calls.
     */
    private static List<String> find(String pattern, final List<String> skipped){
        List<String> found = new ArrayList<String>();
        for( File f : Glob.parse(pattern).skipped(new Func1<Object, File>() {
            @Override
            public Object apply(File f) {
                return skipped.add(f.getName());
            }
        }).find() ){
            found.add(f.getName());
        }
        return found;
    }

    @Test
    public void patternRules() throws Exception {
        Path dir = Files.createTempDirectory(Paths.get("target"), "glob");
        for( String name : new String[]{ "a.txt", "b.dat", "c.md5", "s/d.txt" } ){
            Files.createDirectories(dir.resolve(name).getParent());
            Files.write(dir.resolve(name), new byte[0]);
        }
        List<String> skipped = new ArrayList<String>();
        // One * stays within a folder, so s/d.txt is skipped; the walk is sorted, so it comes
        // after c.md5.
        assertEquals(List.of("a.txt"), find(dir + "/*.txt", skipped));
        assertEquals(List.of("b.dat", "c.md5", "d.txt"), skipped);
        assertEquals(List.of("a.txt", "d.txt"), find(dir + "/**.txt", skipped));
        // An absolute prefix works too, and ? matches exactly one character before the brace
        // choice.
        assertEquals(List.of("b.dat", "c.md5"), find(dir.toAbsolutePath() + "/?.{dat,md5}", skipped));
        // A leading folder that does not exist gives an empty result.
        assertEquals(List.of(), find(dir + "/none/*", skipped));
    }
}

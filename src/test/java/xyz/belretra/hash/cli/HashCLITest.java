/*
 * Runs the command line's main with word arguments and checks its printed lines and the files it
 * writes, each test working on a.txt and b.txt in a new relative folder under target. run swaps
 * System.out so the output is captured as a list of lines.
 */
package xyz.belretra.hash.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import xyz.belretra.http.ContentFragment;

/**
 * Each job run as main runs it, on files under a new relative folder in target/.
 */
public class HashCLITest {
    /**
     * The digests the tests expect for the contents of a and b.
     */
    private static final String A_MD5 = "b1946ac92492d2347c6235b4d2611184";
    private static final String A_SHA1 = "f572d396fae9206628714fb2ce00f72e94f2258f";
    private static final String B_MD5 = "08f8e0260c64418510cefb2b06eee5cd";
    private String dir;
    private String a;
    private String b;

    @Before
    public void files() throws Exception {
        // The folder path stays relative, so a ${path} template under dir/out repeats dir, as the
        // write test expects.
        dir = Files.createTempDirectory(Paths.get("target"), "job").toString();
        a = file("a.txt", "hello\n".getBytes());
        b = file("b.txt", "bbb".getBytes());
    }

    private String file(String name, byte[] data) throws Exception {
        Path p = Paths.get(dir, name);
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        return p.toString();
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /**
     * System.out is replaced before main runs so anything printing to the standard output lands in
     * the buffer, and it is restored in finally even if main throws.
     */
    private static List<String> run(String... args){
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try{
            HashCLI.main(args);
        }finally{
            System.setOut(old);
        }
        String text = bytes.toString().trim();
        // Empty output becomes an empty list, because splitting an empty text would give one empty
        // line.
        return text.isEmpty() ? Arrays.asList() : Arrays.asList(text.split("\\R"));
    }

    @Test
    public void helpShowsTheBuildsVersion(){
        String help = String.join("\n", run("--help"));
        // Fails unless the resource was filled in at build time; an absent version is null and
        // throws here.
        assertTrue(BuildInfo.getVersion().matches("\\d.*"));
        assertTrue(help, help.startsWith("hash-cli " + BuildInfo.getVersion() + " (xyz.belretra)"));
    }

    @Test
    public void printSortsUnlessNosortAndStopsAtAnUnknownWord(){
        String lineA = "md5=" + A_MD5 + " sha=" + A_SHA1 + " " + a;
        // Hash lines come out sorted by path unless nosort is given, and hide hash prints nothing.
        assertEquals(Arrays.asList(lineA, "md5=" + B_MD5 + " sha=5cb138284d431abd6a053a56625ec088bfb88912 " + b), run(b, a));
        assertEquals(b, run("nosort", b, a).get(0).split(" ")[2]);
        assertEquals(Arrays.asList(), run("hide", "hash", a));
        // The parse error is printed first, and only the files before the unknown word are hashed.
        assertEquals(Arrays.asList("can't parse argument bogus", lineA), run(a, "bogus", b));
    }

    @Test
    public void writeHashFiles() throws Exception {
        run("hide", "hash", a, "write", "md5", "write", "sha1");
        assertEquals(A_MD5, read(a + ".md5"));
        assertEquals(A_SHA1, read(a + ".sha1"));
        run("hide", "hash", b, "write", "hashes");
        assertEquals(B_MD5, read(b + ".md5"));
        // The JavaScript template strips .txt from the path, giving dir/out/dir/a.md5.
        run("hide", "hash", a, "write", "md5", "to", dir + "/out/${path.replace('.txt','')}.md5");
        assertEquals(A_MD5, read(dir + "/out/" + dir + "/a.md5"));
    }

    @Test
    public void compareWithHashFiles() throws Exception {
        file("a.txt.md5", A_MD5.getBytes());
        file("b.txt.md5", "0123".getBytes());
        // For each file the md5 check is reported before the sha1 one; b.txt.md5 holds a wrong
        // digest and no .sha1 file exists.
        assertEquals(Arrays.asList(
            "hash (" + A_MD5 + " a.txt.md5) equals file " + a,
            "hash file (a.txt.sha1) not found for " + a,
            "hash different old: 0123 = b.txt.md5 new: " + B_MD5 + " = " + b,
            "hash file (b.txt.sha1) not found for " + b
        ), run("hide", "hash", a, b, "compare", "hashes"));
        file("a.txt.sha", A_SHA1.getBytes());
        assertEquals(Arrays.asList("hash (" + A_SHA1 + " a.txt.sha) equals file " + a),
            run("hide", "hash", a, "compare", "sha1", "with", "${path}.sha"));
    }

    @Test
    public void findPrintsMatchedAndSkippedFiles() throws Exception {
        String c = file("sub/c.txt", "c".getBytes());
        String d = file("d.dat", "d".getBytes());
        List<String> lines = run("show", "find", "find", dir + "/**.txt");
        // The walk is sorted, so sub/c.txt comes after d.dat; the three matched files then give
        // hash lines, with c's last.
        assertEquals(Arrays.asList("matched " + a, "matched " + b, "skipped " + d, "matched " + c), lines.subList(0, 4));
        assertEquals(7, lines.size());
        assertTrue(lines.get(6).endsWith(" " + c));
        // find needs a pattern after it, so a lone find is rejected.
        assertEquals(Arrays.asList("can't parse argument find"), run("find"));
    }

    @Test
    public void writeMd5cOfEachFragment() throws Exception {
        // A fixed seed keeps the 150000 bytes the same on every run; 64K fragments end at 65536,
        // 131072 and the file's end.
        byte[] data = new byte[150000];
        new java.util.Random(1).nextBytes(data);
        String bin = file("a.bin", data);
        String empty = file("empty.bin", new byte[0]);
        List<String> lines = run("hide", "hash", "show", "progress", "md5c", "fragment", "size", "64k", "fragment", "size", "0",
            bin, empty, "write", "md5c", "to", dir + "/out/${path}.md5c");
        // 150000 bytes print as 146.48K.
        assertEquals("  100.0% 146.48K/146.48K", lines.get(5));

        List<?> cfs = (List<?>)new XMLDecoder(new FileInputStream(dir + "/out/" + bin + ".md5c")).readObject();
        long[] ends = {65536, 131072, 150000};
        long begin = 0;
        MessageDigest md = MessageDigest.getInstance("MD5");
        for( int i = 0; i < ends.length; i++ ){
            ContentFragment cf = (ContentFragment)cfs.get(i);
            assertEquals(begin, cf.getBegin());
            assertEquals(ends[i], cf.getEnd());
            md.update(data, (int)begin, (int)(ends[i] - begin));
            // digest() resets md, so each pass hashes one fragment; %032x on a positive BigInteger
            // gives the same zero-padded lowercase hex.
            assertEquals(String.format("%032x", new BigInteger(1, md.digest())), cf.getMd5());
            begin = ends[i];
        }
        assertEquals(3, cfs.size());
        // An empty file gives an empty fragment list.
        assertTrue(((List<?>)new XMLDecoder(new FileInputStream(dir + "/out/" + empty + ".md5c")).readObject()).isEmpty());
    }
}

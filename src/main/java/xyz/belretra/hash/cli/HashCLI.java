/*
 * Command-line tool that gathers files from explicit paths and glob searches, then prints, writes
 * and compares their MD5 and SHA-1 hashes, and can also write a per-fragment MD5 list (.md5c) as
 * XML. start reads the arguments left to right into flags, output path templates and the file
 * list. It then sorts the list by path if asked and runs up to three passes over it in fixed
 * order: print, write, compare. Each hash file path comes from a template evaluated against a
 * FoundCtx built for the file, so a write and a compare that share a template find the same file.
 * The .md5c pass reads each file in fixed-size fragments, hashes each fragment on its own and can
 * report progress as it goes.
 */
package xyz.belretra.hash.cli;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.collection.Func1;
import xyz.belretra.common.Hash;
import xyz.belretra.fs.ByteSize;
import xyz.belretra.fs.File;
import xyz.belretra.fs.FileSystem;
import xyz.belretra.fs.FileSystems;
import xyz.belretra.fs.Glob;
import xyz.belretra.http.ContentFragment;
import xyz.belretra.http.ContentFragments;
import xyz.belretra.io.IOFun;
import xyz.belretra.text.Output;
import xyz.belretra.text.template.BasicTemplate;
import xyz.belretra.text.template.ctx.DateVar;
import xyz.belretra.xml.XmlCoder;

/**
 * программа создает MD5/SHA1 - файлы по любым заданным путям, для файлов .md5c 
 * (md5 checksum в различных фрагментах файла).
 */
public class HashCLI {
    /**
     * Each logging helper looks up the class logger by name on every call and passes the varargs
     * as the record's message parameters.
     */
    private static void logFine(String message, Object ... args) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object ... args) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object ... args) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object ... args) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object ... args) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object ... args) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex) {
        Logger.getLogger(HashCLI.class.getName()).log(Level.SEVERE, null, ex);
    }

    /**
     * точка входа программы
     * @param args входные значения
     */
    public static void main(String [] args){
        // All work happens in start on a fresh instance, so settings come only from this call's
        // arguments.
        new HashCLI().start(args);
    }

    /**
     * Read when a find keyword is parsed, not afterwards, so show find must come before the find
     * whose matches and skips it should echo.
     */
    private boolean showFind = false;
    /**
     * On by default; sort and nosort switch it, and the last one given wins.
     */
    private boolean sortFiles = true;
    /**
     * Filled in argument order from existing paths and glob results alike; duplicates are kept, so
     * a file given twice is processed twice.
     */
    private List<File> files = new ArrayList<File>();
    /**
     * Line printed for each file in the print pass, with its md5, sha1 and path values taken from
     * FoundCtx.
     */
    private BasicTemplate.Context<FoundCtx> fileTemplate = 
        new BasicTemplate("md5=${md5} sha=${sha1} ${path}")
        .context(FoundCtx.class)
        .useJavaScript()
        .align()
        .build();
    
    /**
     * The matched and skipped lines are used only by the glob callbacks set up under show find.
     */
    private BasicTemplate.Context<FoundCtx> matchedTemplate = 
        new BasicTemplate("matched ${path}")
        .context(FoundCtx.class)
        .useJavaScript()
        .align()
        .build();
    
    private BasicTemplate.Context<FoundCtx> skippedTemplate = 
        new BasicTemplate("skipped ${path}")
        .context(FoundCtx.class)
        .useJavaScript()
        .align()
        .build();
    
    /**
     * Default location of each .md5 file. write md5 to <template> replaces it, and compare md5
     * falls back to it when no with-template was given, so a write and a later compare agree
     * without repeating the path.
     */
    private BasicTemplate.Context<FoundCtx> md5PathTemplate = 
        new BasicTemplate("${path}.md5")
        .context(FoundCtx.class)
        .useJavaScript()
        .align()
        .build();
    /**
     * Default target of the XML fragment list; write md5c to <template> replaces it.
     */
    private BasicTemplate.Context<FoundCtx> md5cPathTemplate = 
        new BasicTemplate("${path}.md5c")
        .context(FoundCtx.class)
        .useJavaScript()
        .align()
        .build();
    /**
     * Set only by compare md5 with <template>; while it is null, compareHash reads from
     * md5PathTemplate instead.
     */
    private BasicTemplate.Context<FoundCtx> cmpMd5PathTemplate = null;

    /**
     * Default location of each .sha1 file, replaced by write sha1 to <template> and used by
     * compare sha1 when no with-template was given.
     */
    private BasicTemplate.Context<FoundCtx> sha1PathTemplate = 
        new BasicTemplate("${path}.sha1")
        .context(FoundCtx.class)
        .useJavaScript()
        .align()
        .build();
    /**
     * Set only by compare sha1 with <template>; while it is null, compareHash reads from
     * sha1PathTemplate.
     */
    private BasicTemplate.Context<FoundCtx> cmpSha1PathTemplate = null;
    
    /**
     * The three report templates are shared fields rebound on every use, and each branch binds
     * every variable it prints, so no value is left over from an earlier file.
     */
    private BasicTemplate.EasyTemplate hashNotFound = BasicTemplate.template(
        "hash file (${hashFile.name}) not found for ${file.path}"
    )
    .align()
    .useJavaScript();
    
    private BasicTemplate.EasyTemplate hashEquals = BasicTemplate.template(
        "hash (${hash} ${hashFile.name}) equals file ${file.path}"
    )
    .align()
    .useJavaScript();

    private BasicTemplate.EasyTemplate hashDifferent = BasicTemplate.template(
        "hash different old: ${hashOld} = ${hashFile.name} new: ${hashNew} = ${file.path}"
    )
    .align()
    .useJavaScript();
    
    
    /**
     * Arguments only ever set these flags, never clear them. write hashes and compare hashes turn
     * on both the md5 and sha1 flags but not md5c.
     */
    private boolean writeMd5ToFile = false;
    private boolean writeSha1ToFile = false;
    private boolean writeMd5cToFile = false;
    private boolean compareMd5WithHashed = false;
    private boolean compareSha1WithHashed = false;
    /**
     * Bytes per .md5c fragment, 64 KiB by default. fragment size accepts only a value whose int
     * value is positive, so a bad or zero size keeps the previous one.
     */
    private int fragmentSize = 64 * 1024;
    /**
     * On by default, so hashes are printed unless hide hash is given.
     */
    private boolean showHash = true;
    /**
     * Every argument path, glob search and hash file path resolves through this file system.
     */
    private FileSystem fs = FileSystems.get().getDefault();
    
    /**
     * Shared console writer used by the print pass, the progress output and part of the compare
     * output.
     */
    private final Output out = new Output(System.out, true);
    
    
    /**
     * Consumes each keyword together with its operands, then runs the print, write and compare
     * passes over the collected files. Parsing stops at the first word it cannot place, but files
     * already gathered are still processed.
     */
    public void start(String[] args){
        List<String> largs = new ArrayList<String>();
        if( args!=null ){
            largs.addAll(Arrays.asList(args));
        }
        
        // No arguments, or a lone --help or /?, shows the help text and does nothing else; --help
        // or /? alongside other arguments is parsed like any other word.
        if( largs.size()==0 ){
            showHelp();
            return;
        }
        
        if( largs.size()==1 ){
            if( largs.get(0).equalsIgnoreCase("--help") ){
                showHelp();
                return;
            }else if( largs.get(0).equalsIgnoreCase("/?") ){
                showHelp();
                return;
            }
        }
        
        // парсим аргументы коммандной строки
        while(largs.isEmpty()==false){
            // Each round looks only at the head of the list and removes what it consumes, so the
            // loop ends when the list is empty or at the break below.
            String arg = largs.get(0);
            
            // если аргумент представляет укзывает на файл - то
            // его нужно обработать.
            File farg = fs.get(arg);
            // The existence check comes before any keyword test, so an existing path spelled like
            // a keyword, such as show, is taken as a file.
            if( farg.isExists() ){
                // добавляем файл в коллекцию
                files.add(farg);
                largs.remove(0);
                continue;
            }
            
            // ключевое слово show {find|hash}
            if( arg.equalsIgnoreCase("show") ){
                // show takes find, hash or progress. progress takes one more word, and both all
                // and md5c turn on .md5c progress; any other word after progress is consumed
                // silently. Any word after show other than those three falls through to the final
                // can't-parse message.
                largs.remove(0);
                if( largs.size()>0 ){
                    String show = largs.get(0);
                    largs.remove(0);
                    if( show.equals("find") ){
                        showFind = true;
                        continue;
                    }else if( show.equals("hash") ){
                        showHash = true;
                        continue;
                    }else if( show.equals("progress") ){
                        if( largs.size()>0 ){
                            String prgs = largs.get(0);
                            largs.remove(0);
                            if( prgs.equals("all") ){
                                showProgressMD5c = true;
                                continue;
                            }else if( prgs.equals("md5c") ){
                                showProgressMD5c = true;
                            }
                        }
                        continue;
                    }
                }
            }else if( arg.equalsIgnoreCase("hide") ){
                // hide mirrors show and clears the same flags.
                largs.remove(0);
                if( largs.size()>0 ){
                    String hide = largs.get(0);
                    largs.remove(0);
                    if( hide.equals("find") ){
                        showFind = false;
                        continue;
                    }else if( hide.equals("hash") ){
                        showHash = false;
                        continue;
                    }else if( hide.equals("progress") ){
                        if( largs.size()>0 ){
                            String prgs = largs.get(0);
                            largs.remove(0);
                            if( prgs.equals("all") ){
                                showProgressMD5c = false;
                                continue;
                            }else if( prgs.equals("md5c") ){
                                showProgressMD5c = false;
                            }
                        }
                        continue;
                    }
                }
            }
            
            // ключевое слово указывающее какие фаргменты будут вычеслятся md5-суммы.
            if( arg.equalsIgnoreCase("fragment") ){
                // The form is fragment size <value>. Every word after fragment is consumed and
                // parsing continues, even when the next word is not size or the value is rejected.
                largs.remove(0);
                if( largs.size()>0 ){
                    String t = largs.get(0);
                    largs.remove(0);
                    if( t.equalsIgnoreCase("size") ){
                        if( largs.size()>0 ){
                            String sizeStr = largs.get(0);
                            largs.remove(0);
                            ByteSize fsize = ByteSize.parse(sizeStr);
                            if( fsize!=null ){
                                if( fsize.getSize().intValue() > 0 ){
                                    fragmentSize = fsize.getSize().intValue();
                                }
                            }
                        }
                    }
                }
                continue;
            }
            
            // ключевое слово find указывающее на маску поиска файлов
            // и ее область применения.
            if( arg.equalsIgnoreCase("find") ){
                // find needs a pattern after it; with none, it falls through and ends parsing at
                // the can't-parse message.
                if( largs.size()>1 ){
                    String pattrnStr = largs.get(1);
                    largs.remove(0);
                    largs.remove(0);
                    Glob glob = Glob.parse(pattrnStr);
                    if( showFind ){
                        // Callbacks are attached before find is called, so they are in place for
                        // the search.
                        glob.matched(new Func1<Object, File>() {
                            @Override
                            public Object apply(File f) {
                                System.out.println(matchedTemplate.eval(new FoundCtx(f)));
                                return null;
                            }
                        });

                        glob.skipped(new Func1<Object, File>() {
                            @Override
                            public Object apply(File f) {
                                System.out.println(skippedTemplate.eval(new FoundCtx(f)));
                                return null;
                            }
                        });
                    }
                    // Results are copied into files at once, so the place of find among the other
                    // arguments sets where its files sit before sorting.
                    Iterable<File> ffs = glob.fs(fs).find();

                    for(File f : ffs){
                        files.add(f);
                    }
                    continue;
                }
            }
                
            // упорядочение файлов 
            if( arg.equalsIgnoreCase("sort") ){
                largs.remove(0);
                sortFiles = true;
                continue;
            }else if( arg.equalsIgnoreCase("nosort") ){
                largs.remove(0);
                sortFiles = false;
                continue;
            }
            
            // создание файлов содержащих хэш-суммы для файлов задач
            if( arg.equalsIgnoreCase("write") ){
                // write takes md5c, md5 or sha1, each with an optional to <template> that replaces
                // that output path; to is recognized only when a template word follows it. write
                // hashes sets md5 and sha1 together and takes no to clause. Any other word leaves
                // write consumed and ends parsing at the can't-parse message.
                largs.remove(0);
                if( largs.size()>0 ){
                    String write = largs.get(0);
                    if( write.equalsIgnoreCase("md5c") ){
                        largs.remove(0);
                        writeMd5cToFile = true;
                        // The template replaces the default for every file: with to ${path}.hash,
                        // a file whose path value is /data/a.bin gets its md5c XML at
                        // /data/a.bin.hash.
                        if( largs.size()>1 && largs.get(0).equalsIgnoreCase("to") ){
                            String to = largs.get(1);
                            largs.remove(0);
                            largs.remove(0);
                            md5cPathTemplate = new BasicTemplate(to)
                                .context(FoundCtx.class)
                                .useJavaScript()
                                .align().build();
                        }
                        continue;
                    }else if( write.equalsIgnoreCase("md5") ){
                        largs.remove(0);
                        writeMd5ToFile = true;
                        if( largs.size()>1 && largs.get(0).equalsIgnoreCase("to") ){
                            String to = largs.get(1);
                            largs.remove(0);
                            largs.remove(0);
                            md5PathTemplate = new BasicTemplate(to)
                                .context(FoundCtx.class)
                                .useJavaScript()
                                .align().build();
                        }
                        continue;
                    }else if( write.equalsIgnoreCase("sha1") ){
                        largs.remove(0);
                        writeSha1ToFile = true;
                        if( largs.size()>1 && largs.get(0).equalsIgnoreCase("to") ){
                            String to = largs.get(1);
                            largs.remove(0);
                            largs.remove(0);
                            sha1PathTemplate = new BasicTemplate(to)
                                .context(FoundCtx.class)
                                .useJavaScript()
                                .align().build();
                        }
                        continue;
                    }else if( write.equalsIgnoreCase("hashes") ){
                        largs.remove(0);
                        writeMd5ToFile = true;
                        writeSha1ToFile = true;
                        continue;
                    }
                }
                
            }
            
            // compare mirrors write: md5 or sha1 with an optional with <template>, or hashes for
            // both. The with-template is used only for reading and does not change where write
            // puts files.
            if( arg.equalsIgnoreCase("compare") ){
                largs.remove(0);
                if( largs.size()>0 ){
                    String cmp = largs.get(0);
                    if( cmp.equalsIgnoreCase("md5") ){
                        largs.remove(0);
                        compareMd5WithHashed = true;
                        if( largs.size()>1 && largs.get(0).equalsIgnoreCase("with") ){
                            String to = largs.get(1);
                            largs.remove(0);
                            largs.remove(0);
                            cmpMd5PathTemplate = new BasicTemplate(to)
                                .context(FoundCtx.class)
                                .useJavaScript()
                                .align().build();
                        }
                        continue;
                    }else if( cmp.equalsIgnoreCase("sha1") ){
                        largs.remove(0);
                        compareSha1WithHashed = true;
                        if( largs.size()>1 && largs.get(0).equalsIgnoreCase("with") ){
                            String to = largs.get(1);
                            largs.remove(0);
                            largs.remove(0);
                            cmpSha1PathTemplate = new BasicTemplate(to)
                                .context(FoundCtx.class)
                                .useJavaScript()
                                .align().build();
                        }
                        continue;
                    }else if( cmp.equalsIgnoreCase("hashes") ){
                        largs.remove(0);
                        compareMd5WithHashed = true;
                        compareSha1WithHashed = true;
                        continue;
                    }
                }
                
            }
            
            // Parsing ends at the first word no branch accepts; the remaining arguments are
            // ignored, but the passes below still run on the files gathered so far.
            System.out.println("can't parse argument "+arg);
            break;
        }
        
        // сортировка 
        if( sortFiles ){
            // Orders by String.compareTo on the path text, which is case-sensitive and compares
            // UTF-16 code units, so B.txt sorts before a.txt.
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    String p1 = f1.getPath();
                    String p2 = f2.getPath();
                    return p1.compareTo(p2);
                }
            });
        }
        
        // show hash
        if( showHash ){
            // The passes run in fixed order. When write and compare share a template in one run,
            // compare reads the files this run has just written.
            for( File f : files ){
                printHash(f);
            }
        }
        
        //write hash
        if( writeMd5ToFile || writeSha1ToFile || writeMd5cToFile ){
            // Every enabled output is written for one file before moving on to the next file.
            for( File f : files ){
                writeHash(f);
            }
        }
        
        // compare hash
        if( compareMd5WithHashed || compareSha1WithHashed ){
            for( File f : files ){
                compareHash(f);
            }        
        }
        
    }
    /**
     * UTF-8 is used for hash files read and written here and for the help text.
     */
    private Charset cs = Charset.forName("utf-8");
    
    /**
     * Evaluates the summary line for one file; the hash values are whatever FoundCtx yields for
     * md5 and sha1.
     */
    protected void printHash(File file){
        FoundCtx fctx = new FoundCtx(file);
        out.println(
            fileTemplate.eval(fctx)
        );
    }
    
    /**
     * Each enabled algorithm is checked on its own. The hash file path comes from the
     * with-template or else the write template, and one line is printed per algorithm: equal,
     * different or not found.
     */
    private void compareHash(File file){
        FoundCtx fctx = new FoundCtx(file);
        if( compareMd5WithHashed ){
            BasicTemplate.Context<FoundCtx> hashFileTmpl = cmpMd5PathTemplate==null ? md5PathTemplate : cmpMd5PathTemplate;
            File hashFile = fs.get(hashFileTmpl.eval(fctx));
            // A path that exists but is not a regular file counts as not found.
            if( hashFile.isExists() && hashFile.isFile() ){
                try{
                    // The whole stored text is compared with the fresh hash, ignoring case.
                    // Uppercase hex still matches, but any extra character, such as a trailing
                    // newline, makes the result different.
                    String hashOld = hashFile.readText(cs);
                    String hashNew = fctx.getMd5();
                    if( hashOld.equalsIgnoreCase(hashNew) ){
                        hashEquals.bind("hash", hashOld);
                        hashEquals.bind("hashFile", new FileCtx(hashFile));
                        hashEquals.bind("file", fctx);
                        System.out.println(hashEquals.eval());
                    }else{
                        hashDifferent.bind("hashFile", new FileCtx(hashFile));
                        hashDifferent.bind("file", fctx);
                        hashDifferent.bind("hashOld", hashOld);
                        hashDifferent.bind("hashNew", hashNew);
                        System.out.println(hashDifferent.eval());
                    }
                }catch( Throwable ex ){
                    // A read failure prints a message to standard error and skips this algorithm
                    // for this file; the other algorithm and the remaining files still go on.
                    System.err.println("can't read "+hashFile.getPath());
                }
            }else{
                hashNotFound.bind("hashFile", new FileCtx(hashFile));
                hashNotFound.bind("file", fctx);
                System.out.println(hashNotFound.eval());                
            }
        }
        if( compareSha1WithHashed ){
            BasicTemplate.Context<FoundCtx> hashFileTmpl = cmpSha1PathTemplate==null ? sha1PathTemplate : cmpSha1PathTemplate;
            File hashFile = fs.get(hashFileTmpl.eval(fctx));
            if( hashFile.isExists() && hashFile.isFile() ){
                try{
                    String hashOld = hashFile.readText(cs);
                    String hashNew = fctx.getSha1();
                    if( hashOld.equalsIgnoreCase(hashNew) ){
                        hashEquals.bind("hash", hashOld);
                        hashEquals.bind("hashFile", new FileCtx(hashFile));
                        hashEquals.bind("file", fctx);
                        System.out.println(hashEquals.eval());
                    }else{
                        hashDifferent.bind("hashFile", new FileCtx(hashFile));
                        hashDifferent.bind("file", fctx);
                        hashDifferent.bind("hashOld", hashOld);
                        hashDifferent.bind("hashNew", hashNew);
                        System.out.println(hashDifferent.eval());
                    }
                }catch( Throwable ex ){
                    System.err.println("can't read "+hashFile.getPath());
                }
            }else{
                hashNotFound.bind("hashFile", new FileCtx(hashFile));
                hashNotFound.bind("file", fctx);
                out.println(hashNotFound.eval());                
            }
        }
    }
    
    /**
     * Writes the enabled outputs in the order md5c, md5, sha1. The md5 and sha1 writers share one
     * FoundCtx, while the md5c writer builds its own from the file.
     */
    private void writeHash(File file){
        FoundCtx fctx = new FoundCtx(file);

        if( writeMd5cToFile ){
            writeMd5c(file);
        }
        
        if( writeMd5ToFile ){
            writeMd5(fctx);
        }

        if( writeSha1ToFile ){
            writeSha1(fctx);
        }
    }
    
    /**
     * Creates missing parent directories first, then writes only the hash text in UTF-8, which is
     * the form compareHash compares against. A write failure is reported on standard error and the
     * run continues.
     */
    private void writeSha1(FoundCtx fctx){
        File f = fs.get(sha1PathTemplate.eval(fctx));
        File parent = f.getParent();
        if( parent!=null ){
            if( parent.isExists()==false ){
                parent.mkdirs();
            }
        }
        try{
            f.writeText(fctx.getSha1(), cs);
        }catch( Throwable ex ){
            System.err.println("can't write to "+f.getPath()+" error:"+ex.getMessage());
        }
    }
    
    /**
     * Same steps as writeSha1, using the md5 template and value.
     */
    private void writeMd5(FoundCtx fctx){
        File f = fs.get(md5PathTemplate.eval(fctx));
        File parent = f.getParent();
        if( parent!=null ){
            if( parent.isExists()==false ){
                parent.mkdirs();
            }
        }
        try{
            f.writeText(fctx.getMd5(), cs);
        }catch( Throwable ex ){
            System.err.println("can't write to "+f.getPath()+" error:"+ex.getMessage());
        }
    }
    
    /**
     * Set by show progress or hide progress and read only by the .md5c pass.
     */
    private boolean showProgressMD5c = false;
    /**
     * Built templates keyed by their source text, so repeated calls with the same text reuse one
     * template.
     */
    private final WeakHashMap<String,BasicTemplate.EasyTemplate> progressTemplates = new WeakHashMap<String, BasicTemplate.EasyTemplate>();
    /**
     * Binds every String key of values into the cached template and prints one line. A null
     * template or null map prints nothing, and null or non-String keys are skipped. Bindings stay
     * on the cached template between calls, so a key missing from a later map keeps its earlier
     * value.
     */
    private void progress(String template, Map values){
        if( template==null )return;
        if( values==null ) return;
        
        BasicTemplate.EasyTemplate etmpl = progressTemplates.get(template);
        if( etmpl==null ){
            etmpl = out.template(template);
            progressTemplates.put(template, etmpl);
        }
        for( Object k : values.keySet() ){
            if( k==null )continue;
            if( (k instanceof String)==false )continue;
            
            Object v = values.get(k);
            etmpl.bind((String)k, v);
        }
        String str = etmpl.eval();
        out.println(str);
    }
    
    /**
     * Fills a buffer of fragmentSize bytes and hashes it only when it is full, so every fragment
     * but the last has exactly that size and the fragments cover the file end to end with no gaps.
     * Returns null when the size is not positive or any error occurs; an empty file gives an empty
     * list.
     */
    private ContentFragments getMd5Cfs(File sourceFile){
        ContentFragments cfs = new ContentFragments();

        int fragSize = fragmentSize;
        if( fragSize<1 ){
            return null;
        }

        long fsize = sourceFile.getLength();
        ByteSize fbsize = new ByteSize(fsize);
        // Header naming the file, its size and the fragment size, printed once before reading.
        if( showProgressMD5c ){
            out
            .template("get md5 content\n  file=${file} ${size}\n  fragment=${fragment}")
            .bind("file", sourceFile)
            .bind("size", fbsize.toStringRoundMin(2))
            .bind("fragment", new ByteSize(fragmentSize).toString())
            .println();
        }

        // One map reused for every progress line of this file; each line overwrites all three
        // keys.
        final Map prgsValues = new LinkedHashMap();
        
        // The stream is closed on every exit from this block, including the error path.
        try( InputStream fin = sourceFile.openRead() ){

            byte [] buff = new byte[fragSize];
            int bptr=0;
            long fileoffset=0;
            int zeroreaded=0;
            while( true ){
                        
                // The full-buffer check comes before the read so that no read is ever asked for
                // zero bytes. With the default 65536-byte fragment and a 153600-byte file,
                // fragments 0–65536 and 65536–131072 are made here and 131072–153600 after the
                // loop.
                if( bptr >= buff.length ){
                    ContentFragment cf = getMD5(buff, 0, bptr, fileoffset);
                    if( cf!=null ){
                        cfs.add(cf);
                    }
                    fileoffset += bptr;
                    bptr = 0;

                    // When the reported length is zero, the percentage is skipped so nothing is
                    // divided by it.
                    if( fsize!=0 ){
                        if( showProgressMD5c ){
                            // The percent is rounded up to two decimals: after the first fragment
                            // of a 153600-byte file, 65536/153600 × 10000 = 4266.67, the ceiling
                            // is 4267, and it shows as 42.67.
                            double pct = (double)fileoffset / fsize;
                            pct = pct*100D*100D;
                            pct = Math.ceil(pct);
                            pct = pct / 100D;
                            prgsValues.put("pct", Double.toString(pct));
                            prgsValues.put("size", fbsize.toStringRoundMin(2));
                            prgsValues.put("readed", new ByteSize(fileoffset).toStringRoundMin(2));
                            progress("${pct:>7}% ${readed}/${size}", prgsValues);
                        }
                    }
                }
               
                
                // A short read only advances bptr; the loop keeps reading into the same buffer
                // until it is full or the stream ends.
                int readed = fin.read(buff, bptr, buff.length-bptr);
                if( readed < 0 ){
                    break;
                }else if( readed == 0 ){
                    // ограничение числа пустых чтений подряд
                    if( ++zeroreaded >= 10 ){
                        // Ten zero-byte reads in a row are treated like end of stream, and
                        // whatever the buffer holds becomes the last fragment.
                        break;
                    }
                }else{
                    zeroreaded =0;
                    bptr+=readed;
                }
            }

            // Leftover bytes form the last, shorter fragment. cf cannot be null here because bptr
            // is positive, and the progress line below relies on that.
            if( bptr>0 ){
                ContentFragment cf = getMD5(buff, 0, bptr, fileoffset);
                if( cf!=null ){
                    cfs.add(cf);
                }

                if( fsize!=0 ){
                    if( showProgressMD5c ){
                        double pct = (double)cf.getEnd() / fsize;
                        pct = pct*100D*100D;
                        pct = Math.ceil(pct);
                        pct = pct / 100D;
                        out
                            .template("${pct:>7}% ${readed}/${size}")
                            .bind("pct", Double.toString(pct))
                            .bind("size", fbsize.toStringRoundMin(2))
                            .bind("readed", new ByteSize(cf.getEnd()).toStringRoundMin(2))                    
                            .println();
                    }
                }
            }
        }catch( Throwable ex ){
            // Any failure, including one in the progress output, discards all fragments and
            // returns null, so writeMd5c writes nothing for this file.
            ex.printStackTrace();
            return null;
        }
        
        return cfs;
    }

    /**
     * Computes the fragments before touching the target directory, so a null result leaves the
     * disk unchanged. Otherwise it creates missing parent directories and writes the fragment list
     * as XML through XmlCoder, reporting any failure on standard error.
     */
    private void writeMd5c(File sourceFile){
        final File md5cFile = fs.get(md5cPathTemplate.eval(new FoundCtx(sourceFile)));
        ContentFragments cfs = getMd5Cfs(sourceFile);
        if( cfs==null )return;

        try{ // check parent dir exists
            File dir = md5cFile.getParent();
            if( dir!=null ){
                if( dir.isExists()==false ){
                    dir.mkdirs();
                }
            }
        }catch( Throwable err ){
            System.err.println(err.toString());
            return;
        }

        try{ // write file
            XmlCoder xc = new XmlCoder();
            xc.writeXml(md5cFile, cfs);
        }catch( Throwable err ){
            System.err.println(err.toString());
            return;
        }
    }

    /**
     * Hashes buff from buffBegin up to but not including buffEndExc and returns a fragment of that
     * length starting at fileoffset, holding the MD5 text from Hash.toString. A null or empty
     * buffer, or an empty or reversed range, gives null. For example, 65536 bytes at fileoffset
     * 65536 give a fragment from 65536 to 131072.
     */
    private ContentFragment getMD5(byte [] buff, int buffBegin, int buffEndExc, long fileoffset) {
        if( buff==null ){
            return null;
        }
        if( buff.length < 1 ){ 
            return null;
        }
        if( buffBegin > buffEndExc ){
            return null;
        }
        if( buffEndExc - buffBegin <= 0 ){
            return null;
        }

        Hash h = new Hash();
        byte [] hash = h.md5(buff, buffBegin, buffEndExc);
        String dataMd5str = h.toString(hash);

        int dataLen = buffEndExc - buffBegin;

        ContentFragment cf = new ContentFragment(fileoffset, fileoffset+dataLen);
        cf.setMd5(dataMd5str);
        
        return cf;
    }

    protected void showHelp(){
        System.out.println(getHelp());
    }
    
    /**
     * Loads HashCLI-help.txt from the classpath in this class's package, fills in group, artifact,
     * version and buildDate from BuildInfo, and trims the result. A missing resource, a read error
     * or null text gives "no help".
     */
    protected String getHelp(){
        URL u = HashCLI.class.getResource("HashCLI-help.txt");
        if( u!=null ){
            String helpText;
            try {
                helpText = IOFun.readText(u, cs);
            } catch (IOException ex) {
                Logger.getLogger(HashCLI.class.getName()).log(Level.SEVERE, null, ex);
                return "no help";
            }
            if( helpText==null )return "no help";
            BasicTemplate tmpl = new BasicTemplate(helpText);
            LinkedHashMap vars = new LinkedHashMap();
            vars.put("group", BuildInfo.getGroupID());
            vars.put("artifact", BuildInfo.getArtifactID());
            vars.put("version", BuildInfo.getVersion());
            vars.put("buildDate", new DateVar(BuildInfo.getBuildDate()));
            helpText = tmpl.eval(vars).trim();
            return helpText;
        }
        return "no help";
    }
        
}

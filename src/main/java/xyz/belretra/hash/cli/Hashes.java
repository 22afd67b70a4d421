/*
 * Computes whole-file MD5 and SHA-1 hashes as text through one shared instance and remembers each
 * result per file. Each hash method checks its own cache first; on a miss it reads the file
 * through a CFileBuffer in 8 KiB blocks and stores the text form. The caches are weak-keyed, so an
 * entry lasts only while something else holds that File. A failure is logged and returns null
 * without caching, so the next call tries again.
 */
package xyz.belretra.hash.cli;

import java.io.File;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.cbuffer.CFileBuffer;
import xyz.belretra.common.Hash;

public class Hashes {
    private static final Logger logger = Logger.getLogger(Hashes.class.getName());
    private static final Level logLevel = logger.getLevel();
    
    private static void logFine(String message, Object ... args) {
        logger.log(Level.FINE, message, args);
    }
    private static void logFiner(String message, Object ... args) {
        logger.log(Level.FINER, message, args);
    }
    private static void logFinest(String message, Object ... args) {
        logger.log(Level.FINEST, message, args);
    }
    private static void logInfo(String message, Object ... args) {
        logger.log(Level.INFO, message, args);
    }
    private static void logWarning(String message, Object ... args) {
        logger.log(Level.WARNING, message, args);
    }
    private static void logSevere(String message, Object ... args) {
        logger.log(Level.SEVERE, message, args);
    }
    private static void logException(Throwable ex) {
        logger.log(Level.SEVERE, null, ex);
    }
    
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static Hashes get(){
        if( inst!=null ){
            return inst;
        }
        inst = new Hashes();
        return inst;
    }
    private static Hashes inst = null;

    private int blockSize = 8*1024;
    /**
     * java.io.File compares by path, so a different File object with the same path hits the cache.
     * A file changed after hashing keeps returning the old value while its entry lives.
     */
    protected WeakHashMap<File,String> cacheMD5 = new WeakHashMap<File, String>();
    protected WeakHashMap<File,String> cacheSHA1 = new WeakHashMap<File, String>();
    
    /**
     * Hashes the whole file, from offset 0 to the buffer size; errors are logged under HashCLI's
     * logger name.
     */
    protected String hashMD5(File file){
        String hashv = cacheMD5.get(file);
        if( hashv!=null ){
            return hashv;
        }

        try( CFileBuffer buff = new CFileBuffer(file, false) ) {
            Hash hash = new Hash();
            byte [] md5sum = hash.md5(buff, 0L, buff.getSize(), blockSize);
            String txtView = hash.toString(md5sum);
            cacheMD5.put(file, txtView);
            return txtView;
        } catch (Throwable ex ) {
            Logger.getLogger(HashCLI.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Same steps as hashMD5, using SHA-1 and its own cache.
     */
    protected String hashSHA1(File file){
        String hashv = cacheSHA1.get(file);
        if( hashv!=null ){
            return hashv;
        }

        try( CFileBuffer buff = new CFileBuffer(file, false) ) {
            Hash hash = new Hash();
            byte [] sha1sum = hash.sha1(buff, 0L, buff.getSize(), blockSize);
            String txtView = hash.toString(sha1sum);
            cacheSHA1.put(file, txtView);
            return txtView;
        } catch (Throwable ex ) {
            Logger.getLogger(HashCLI.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

}

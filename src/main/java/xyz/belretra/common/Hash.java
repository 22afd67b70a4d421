package xyz.belretra.common;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import xyz.belretra.cbuffer.CFileBuffer;

/**
 * MD5 and SHA-1 digests through java.security.MessageDigest.
 */
public class Hash {
    private static MessageDigest digest(String algorithm){
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * MD5 of buff from begin up to endExclusive.
     */
    public byte[] md5(byte[] buff, int begin, int endExclusive){
        MessageDigest md = digest("MD5");
        md.update(buff, begin, endExclusive - begin);
        return md.digest();
    }

    /**
     * MD5 of length bytes from offset, read in blocks of blockSize bytes.
     */
    public byte[] md5(CFileBuffer buff, long offset, long length, int blockSize) throws IOException {
        return digest(digest("MD5"), buff, offset, length, blockSize);
    }

    /**
     * SHA-1 of length bytes from offset, read in blocks of blockSize bytes.
     */
    public byte[] sha1(CFileBuffer buff, long offset, long length, int blockSize) throws IOException {
        return digest(digest("SHA-1"), buff, offset, length, blockSize);
    }

    private byte[] digest(MessageDigest md, CFileBuffer buff, long offset, long length, int blockSize) throws IOException {
        byte[] block = new byte[blockSize];
        long end = offset + length;
        while( offset < end ){
            int readed = buff.read(offset, block, 0, (int)Math.min(blockSize, end - offset));
            if( readed < 0 ){
                break;
            }
            md.update(block, 0, readed);
            offset += readed;
        }
        return md.digest();
    }

    /**
     * @return the bytes as lowercase hex
     */
    public String toString(byte[] bytes){
        return HexFormat.of().formatHex(bytes);
    }
}

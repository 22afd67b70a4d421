package xyz.belretra.http;

import java.beans.ConstructorProperties;

/**
 * A range of bytes of a content, from begin up to end (exclusive), with the md5 of those bytes.
 */
public class ContentFragment {
    private final long begin;
    private final long end;
    private String md5;

    @ConstructorProperties({"begin", "end"})
    public ContentFragment(long begin, long end){
        this.begin = begin;
        this.end = end;
    }

    public long getBegin(){
        return begin;
    }

    public long getEnd(){
        return end;
    }

    public String getMd5(){
        return md5;
    }

    public void setMd5(String md5){
        this.md5 = md5;
    }
}

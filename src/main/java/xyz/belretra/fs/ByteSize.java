package xyz.belretra.fs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A count of bytes, read and written with the 1024-based units K, M and G.
 */
public class ByteSize {
    private static final String UNITS = "KMG";
    private static final Pattern FORMAT = Pattern.compile("(?i)\\s*(\\d+)\\s*([kmg]?)b?\\s*");

    private final long size;

    public ByteSize(long size){
        this.size = size;
    }

    /**
     * Reads a size such as 100, 64k, 2KB or 1M.
     * @return the size, null when the text is no size
     */
    public static ByteSize parse(String text){
        if( text==null ){
            return null;
        }
        Matcher m = FORMAT.matcher(text);
        if( !m.matches() ){
            return null;
        }
        int unit = m.group(2).isEmpty() ? 0 : UNITS.indexOf(m.group(2).toUpperCase()) + 1;
        return new ByteSize(Long.parseLong(m.group(1)) << (10 * unit));
    }

    public Number getSize(){
        return size;
    }

    /**
     * @return the size in the largest unit that holds it whole: 65536 gives 64K, 1000 gives 1000
     */
    @Override
    public String toString(){
        int unit = 0;
        while( unit < UNITS.length() && size != 0 && size % (1L << (10 * (unit + 1))) == 0 ){
            unit++;
        }
        return (size >> (10 * unit)) + unitName(unit);
    }

    /**
     * @param digits the most decimals shown
     * @return the size in the largest unit in which it is at least 1: 150000 gives 146.48K
     */
    public String toStringRoundMin(int digits){
        int unit = 0;
        while( unit < UNITS.length() && Math.abs(size) >= (1L << (10 * (unit + 1))) ){
            unit++;
        }
        BigDecimal value = BigDecimal.valueOf(size)
            .divide(BigDecimal.valueOf(1L << (10 * unit)))
            .setScale(digits, RoundingMode.HALF_UP)
            .stripTrailingZeros();
        return value.toPlainString() + unitName(unit);
    }

    private static String unitName(int unit){
        return unit == 0 ? "" : UNITS.substring(unit - 1, unit);
    }
}

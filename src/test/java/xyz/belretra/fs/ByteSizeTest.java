/*
 * Checks that ByteSize reads unit suffixes and prints sizes back in 1024-based units.
 */
package xyz.belretra.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ByteSizeTest {
    @Test
    public void parseTakesBytesAndUnits(){
        // getSize returns a boxed Long, so the expected values must be long literals for
        // assertEquals to match; -1 gives null because the pattern takes digits only.
        assertEquals(100L, ByteSize.parse("100").getSize());
        assertEquals(65536L, ByteSize.parse("64k").getSize());
        assertEquals(2048L, ByteSize.parse("2KB").getSize());
        assertEquals(1L << 30, ByteSize.parse("1g").getSize());
        assertNull(ByteSize.parse("size"));
        assertNull(ByteSize.parse("-1"));
    }

    @Test
    public void printsTheLargestFittingUnit(){
        assertEquals("64K", new ByteSize(65536).toString());
        assertEquals("1000", new ByteSize(1000).toString());
        assertEquals("0", new ByteSize(0).toString());
        // 150000 / 1024 = 146.484375, rounded to two decimals; 1000 stays in bytes since it is
        // below 1024.
        assertEquals("146.48K", new ByteSize(150000).toStringRoundMin(2));
        assertEquals("64K", new ByteSize(65536).toStringRoundMin(2));
        assertEquals("1000", new ByteSize(1000).toStringRoundMin(2));
    }
}

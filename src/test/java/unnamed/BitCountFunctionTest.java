/*
 * Checks BitCountFunction's apply on int inputs and on a String.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public final class BitCountFunctionTest {

    @Test
    public void countsOneBits() {
        BitCountFunction function = new BitCountFunction();
        // 11 is binary 1011, three one bits; -1 has all 32 bits set.
        assertEquals(3, function.apply(11));
        assertEquals(32, function.apply(-1));
        assertThrows(ClassCastException.class, () -> function.apply("11"));
    }
}

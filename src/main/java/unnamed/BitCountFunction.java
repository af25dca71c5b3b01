/*
 * Returns the bit count of a boxed Integer; other input types throw ClassCastException, and null
 * throws NullPointerException.
 */
package unnamed;

import java.util.function.Function;

public final class BitCountFunction implements Function {

    @Override
    public Object apply(Object obj) {
        return Integer.bitCount((Integer) obj);
    }
}

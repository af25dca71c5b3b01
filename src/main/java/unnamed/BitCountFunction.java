package unnamed;

import java.util.function.Function;

public final class BitCountFunction implements Function {

    @Override
    public final Object apply(Object obj) {
        // Counts one bits: 11 gives 3, -1 gives 32; non-Integer input throws.
        int bitCount = Integer.bitCount((Integer) obj);
        return Integer.valueOf(bitCount);
    }
}

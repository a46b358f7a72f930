/*
 * Checks that DexInstance.invoke converts each argument to the type of the matching parameter of
 * the target method.
 */
package com.tuya.android.mist.core.dex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DexInstanceTest {

    public static class Target {
        public String join(List<String> parts, String[] more) {
            return parts + Arrays.toString(more);
        }
    }

    @Test
    public void argumentsTakeTheParameterTypes() {
        DexInstance dex = new DexInstance(new Target());

        // A String[] given for the List parameter and a List given for the String[] parameter are
        // both converted. A null argument stays null, which gives "null[c]".
        assertEquals("[a, b][c]", dex.invoke("join", new String[]{"a", "b"}, Collections.singletonList("c")));
        assertEquals("null[c]", dex.invoke("join", null, Collections.singletonList("c")));
    }
}

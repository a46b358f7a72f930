/*
 * Runs Example.run against Robolectric's application context while capturing everything it prints
 * in a byte buffer. It then echoes that text to standard output and passes only if all four
 * expected phrases appear.
 */
package com.tuya.android.example;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs the example under Robolectric, the Android host, and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void runTheExample() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The PrintStream flushes on every println, so the buffer already holds all printed text
        // when it is read below.
        Example.run(RuntimeEnvironment.getApplication(), new PrintStream(printed, true));
        System.out.print(printed);
        String text = printed.toString();
        // The printed text doubles as the failure message, so a failing run shows exactly what the
        // example printed.
        assertTrue(text, text.contains("door is closed") && text.contains("\"Hi Ann, 3 new\"")
                && text.contains("host opens https://example.com/messages") && text.contains("resolver onTap on icon"));
    }
}

/*
 * Checks, under Robolectric so LiveData's Android calls can run, two rules of the bus's channels.
 * The first is that a class, its fully qualified name, and the name with a type all reach one
 * shared instance that delivers posted values. The second is that remove makes later lookups get a
 * new instance, while a holder of the old one keeps it and its value.
 */
package com.tuya.android.eventbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import androidx.lifecycle.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TuyaLiveBusTest {

    @Test
    public void oneChannelSharesOneInstanceAndDeliversValues() {
        TuyaLiveData<String> byClass = TuyaLiveBus.with(String.class);
        assertSame(byClass, TuyaLiveBus.with("java.lang.String"));
        assertSame(byClass, TuyaLiveBus.with("java.lang.String", String.class));

        final List<String> received = new ArrayList<>();
        byClass.observeForever(new Observer<String>() {
            @Override
            public void onChanged(String value) {
                received.add(value);
            }
        });
        // Posting through a different lookup reaches the observer registered on byClass, because
        // both lookups return the same object. Delivery happens synchronously inside setValue.
        TuyaLiveBus.with("java.lang.String", String.class).setValue("hello");
        assertEquals("[hello]", received.toString());
    }

    @Test
    public void removeGivesAFreshInstanceWhileOldHoldersKeepTheirs() {
        TuyaLiveData<Object> old = TuyaLiveBus.with("door");
        old.setValue("open");
        TuyaLiveBus.remove("door");

        TuyaLiveData<Object> fresh = TuyaLiveBus.with("door");
        assertNotSame(old, fresh);
        assertEquals("open", old.getValue());
        // The new channel was never set, so its value starts as null rather than the "open" set on
        // the removed one.
        assertEquals(null, fresh.getValue());
    }
}

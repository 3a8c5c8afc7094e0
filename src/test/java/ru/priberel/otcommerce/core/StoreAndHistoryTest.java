/*
 * Unit tests for UrlHistory and FileStore; Robolectric supplies the application context that
 * FileStore needs.
 */
package ru.priberel.otcommerce.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreAndHistoryTest {

    @Test
    public void historyKeepsTheFirstEntryAndTheLastThree() {
        // Traced: a is given first, then b, c, d and e are pushed. Pops return d, c, a: e, the
        // last pushed, is not returned, b has dropped out, and a, the first entry, survives.
        UrlHistory history = new UrlHistory("a");
        for (String url : new String[] {"b", "c", "d", "e"}) history.push(url);
        assertEquals("d", history.pop());
        assertEquals("c", history.pop());
        assertEquals("a", history.pop());
    }

    @Test
    public void fileStoreWritesReadsAndDeletes() {
        FileStore store = new FileStore(RuntimeEnvironment.getApplication());
        // A key never written reads as an empty string.
        assertEquals("", store.read("cart"));
        store.write("cart", "{\"a\":1}");
        // The second write replaces the first content; it does not append.
        store.write("cart", "{\"b\":2}");
        assertTrue(store.exists("cart"));
        assertEquals("{\"b\":2}", store.read("cart"));
        store.delete("cart");
        assertFalse(store.exists("cart"));
    }
}

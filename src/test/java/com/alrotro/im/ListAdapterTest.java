/*
 * Checks ListAdapter's list rules on a minimal Item whose identity is its id and whose order is
 * its time. setItems merges a new list into the current one, updateItems only replaces items
 * already present, and removeItems drops equal items. Lists handed over from another thread land
 * only when the main looper runs. ids() reads the adapter back as one string such as "abc".
 */
package com.alrotro.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListAdapterTest {

    /** Like a chat message: the same id is the same item, ordered by time. */
    static class Item implements Comparable<Item> {
        final String id;
        final long time;

        Item(String id, long time) {
            this.id = id;
            this.time = time;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Item && ((Item) o).id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public int compareTo(Item o) {
            return Long.compare(time, o.time);
        }
    }

    /**
     * Layout id 0 and an empty bind, because only the adapter's list handling is under test, not
     * its views.
     */
    private final ListAdapter<Item> adapter = new ListAdapter<Item>(RuntimeEnvironment.getApplication(), 0) {
        @Override
        public ViewHolder onCreateViewHolder(View convertView) {
            return new ViewHolder();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, Item item, Item previous) {
        }
    };

    private String ids() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(adapter.getItem(i).id);
        }
        return sb.toString();
    }

    @Test
    public void newItemsMergeInTimeOrderAndReplaceTheSameItem() {
        // The second setItems keeps c from the first call: the lists merge and sort by time to a,
        // b, c, and the equal a2 takes the place of the first a.
        adapter.setItems(Arrays.asList(new Item("a", 1), new Item("c", 3)));
        Item a2 = new Item("a", 1);
        adapter.setItems(Arrays.asList(new Item("b", 2), a2));
        assertEquals("abc", ids());
        assertSame(a2, adapter.getItem(0));

        Item c2 = new Item("c", 3);
        // updateItems replaces c with c2 but does not add d, even though d's time of 0 would have
        // sorted it first.
        adapter.updateItems(Arrays.asList(c2, new Item("d", 0)));
        assertEquals("abc", ids());
        assertSame(c2, adapter.getItem(2));

        adapter.removeItems(Arrays.asList(new Item("b", 2)));
        assertEquals("ac", ids());
    }

    @Test
    public void listsFromAnotherThreadAreAppliedOnTheMainThread() throws Exception {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(Arrays.asList(new Item("a", 1)));
            }
        });
        t.start();
        t.join();
        // The worker thread applies nothing itself; the count stays 0 until the main looper is
        // idled.
        assertEquals(0, adapter.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a", ids());
    }
}

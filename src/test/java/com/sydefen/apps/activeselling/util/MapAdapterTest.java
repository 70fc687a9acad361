/*
 * Checks that MapAdapter shows a map's values in the map's iteration order and tags each row view
 * with the entry's key.
 */
package com.sydefen.apps.activeselling.util;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapAdapterTest {
    @Test
    public void rowsFollowInsertionOrderAndCarryTheirKeys() {
        // A LinkedHashMap keeps insertion order, so key 23 sits at position 0 although 17 would
        // sort first.
        LinkedHashMap<String, String> staff = new LinkedHashMap<String, String>();
        staff.put("23", "Ben Beispiel");
        staff.put("17", "Anna Muster");
        MapAdapter adapter = new MapAdapter(staff, RuntimeEnvironment.getApplication());

        assertEquals(2, adapter.getCount());
        assertEquals("Ben Beispiel", adapter.getItem(0));
        // Position 1 is the second entry put in, and a null convertView makes the adapter build a
        // new row.
        TextView row = (TextView) adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Anna Muster", row.getText().toString());
        assertEquals("17", row.getTag());
    }
}

package com.taltalin.abfrclasfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.taltalin.abfrclasfr.activities.BookListActivity;
import com.taltalin.abfrclasfr.singleton.StateSingleton;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** On a large screen the list and the book show side by side. */
@Config(qualifiers = "w1024dp-h768dp-large-land-mdpi")
public class TabletTest extends AppTestBase {

    @Test
    public void theListShowsBesideTheDefaultBookAndARowReplacesIt() throws Exception {
        BookListActivity list = openList(null);
        assertTrue(StateSingleton.getInstance().isTwopane());
        TextView title = list.findViewById(R.id.book_detail_container).findViewById(R.id.listen_title);
        runUntil(() -> "Le Comte de Monte-Cristo".contentEquals(title.getText()));

        clickInRow(list.findViewById(R.id.recycler_book_list), 3, 0);
        assertNull(nextStarted(list));
        runUntil(() -> {
            TextView shown = list.findViewById(R.id.book_detail_container).findViewById(R.id.listen_title);
            return shown != null && "Candide".contentEquals(shown.getText());
        });
        assertEquals(1, list.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.book_detail_container).count());
    }
}

/*
 * Tests HBaseAdapter, a list adapter backed by a JSON array, through a real ListView. Data is
 * replaced, appended as an array or as a single object, and then cleared, and the list's count and
 * laid-out rows follow each change.
 */
package com.zenbeno.androidcore;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HBaseAdapterTest {

    /**
     * Renders each row as a TextView showing the row's name field, using the context given to the
     * HBaseAdapter constructor.
     */
    static class NameAdapter extends HBaseAdapter {
        NameAdapter(JSONArray data) {
            super(RuntimeEnvironment.getApplication(), data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = new TextView(mContext);
            view.setText(getItem(position).optString("name"));
            return view;
        }
    }

    /**
     * ListView creates child rows only during layout, so the list is measured and laid out at 480
     * by 800 before a child is read. The index counts from the first visible row, which is row 0
     * here.
     */
    private static String shown(ListView list, int index) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void listViewShowsTheJsonRowsAsTheyChange() throws Exception {
        // A null array acts as empty, giving a count of 0.
        NameAdapter adapter = new NameAdapter(null);
        assertEquals(0, adapter.getCount());
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);

        adapter.setData(new JSONArray("[{\"name\":\"a\"},{\"name\":\"b\"}]"));
        assertEquals("b", shown(list, 1));
        // Both appended rows go after a and b, so c sits at position 2 and d at position 3.
        adapter.addData(new JSONArray("[{\"name\":\"c\"}]"));
        adapter.addData(new JSONObject("{\"name\":\"d\"}"));
        assertEquals(4, adapter.getCount());
        assertEquals(4, list.getCount());
        assertEquals("d", shown(list, 3));
        assertEquals("c", adapter.getItem(2).getString("name"));
        // Here the id of a row equals its position.
        assertEquals(2, adapter.getItemId(2));
        // Clearing with null must also reach the ListView, whose count drops to 0.
        adapter.setData(null);
        assertEquals(0, list.getCount());
    }
}

/*
 * Shows a list of strings in an ArrayAdapter, one per row, using the platform's simple spinner
 * item layout.
 */
package fenmetor.apps.mapcel.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public class SimpleListAdapter extends ArrayAdapter<String> {

    public SimpleListAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
    }
}

/*
 * Backs a list view with GCallOptions by position: count and item come from the list, the item id
 * is the position itself, and getView builds a new GcallAdapterView on every call, ignoring
 * convertView.
 */
package agc.GCompenents;

import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Hands the option list to the ListView, one GcallAdapterView per option.
 */
public class OptionsAdapter extends BaseAdapter {

	private Context context;
	private List<GCallOptions> options;

	public OptionsAdapter(Context context, List<GCallOptions> options) {
		this.context = context;
		this.options = options;
	}

	public int getCount() {
		return options.size();
	}

	public Object getItem(int position) {
		return options.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return new GcallAdapterView(context, options.get(position));
	}
}

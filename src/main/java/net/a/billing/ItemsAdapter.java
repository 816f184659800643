/*
 * Feeds activity.items to a list view, one pa_item_row per entry, reusing recycled rows where the
 * list offers them.
 */
package net.a.billing;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The purchase list: each of activity.items with its title and, in pa_color_item_subtitle, its price. */
class ItemsAdapter extends BaseAdapter {

	final PurchaseActivity activity;

	ItemsAdapter(PurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return activity.items.size();
	}

	@Override
	public Object getItem(int position) {
		return activity.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list is not reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Only a missing row is inflated; every field is set again below, so a recycled row never
		// shows an old item's text or colour.
		if (row == null) {
			row = LayoutInflater.from(activity).inflate(R.layout.pa_item_row, parent, false);
		}
		InventoryItem item = (InventoryItem) activity.items.get(position);
		((TextView) row.findViewById(R.id.paItemTitle)).setText(item.title);
		TextView priceView = (TextView) row.findViewById(R.id.paItemPrice);
		priceView.setText(item.price);
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
		// itemColor must be a colour such as "#RRGGBB".
		priceView.setTextColor(Color.parseColor(activity.itemColor));
		return row;
	}
}

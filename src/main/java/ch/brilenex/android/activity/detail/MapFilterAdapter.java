/*
 * Adapter for the map filter list. Each row shows a layer's title and checked state, and both the
 * row and its checkbox toggle that layer through the DataManager singleton. A row tap also calls
 * notifyDataSetChanged, so the rebind reads the new state from the layer. A checkbox tap does not
 * need this, because the box shows its new state itself. Rows are recycled through a ViewHolder
 * kept in the view's tag.
 */
package ch.brilenex.android.activity.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.DataManager;

import java.util.List;

/**
 * Lists the map layers with their titles and checked states. A tap on a row or its checkbox
 * toggles the layer through DataManager, which stores the new state.
 */
public class MapFilterAdapter extends BaseAdapter {

	private Context mContext;

	/**
	 * Read on every call, so a change to the list shows after notifyDataSetChanged.
	 */
	private List<DataManager.MapLayer> mLayers;

	public MapFilterAdapter(Context context, List<DataManager.MapLayer> layers) {
		mContext = context;
		mLayers = layers;
	}

	@Override
	public int getCount() {
		return mLayers.size();
	}

	@Override
	public Object getItem(int position) {
		return mLayers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Final so both click listeners capture the layer at this position; they are set on every
		// bind, so a recycled row never toggles its former layer.
		final DataManager.MapLayer element = mLayers.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated without a parent, so layout params from the row XML's root are not applied.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_settings_item, null);
			holder = new ViewHolder();

			holder.checkbox = (CheckBox) convertView.findViewById(R.id.poi_filter_item_checkbox);
			holder.title = (TextView) convertView.findViewById(R.id.poi_filter_item_title);

			// The tag keeps the holder, so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.title.setText(element.getTitle());

		// A click on the row toggles the layer, and the rebind shows the new state.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataManager.getInstance().toggleMapLayer(element);
				notifyDataSetChanged();
			}
		});

		// Set on every bind, because a recycled row still shows the checked state of its former
		// layer.
		holder.checkbox.setChecked(element.isChecked());
		// The checkbox has already flipped itself, so only the layer is toggled.
		holder.checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataManager.getInstance().toggleMapLayer(element);
			}
		});

		return convertView;
	}

	private static class ViewHolder {
		CheckBox checkbox;
		TextView title;
	}
}

/*
 * Expandable list for the map. getGroupView shows each layer's title, and getChildView shows each
 * WhatsUp item's title and, for pins, an image chosen by pin status. Both lists are read as given
 * on every call and must stay aligned: mChildren.get(i) holds the items of mGroups.get(i).
 * mChildren needs at least as many lists as there are groups, or getChildrenCount and getChildView
 * fail on the missing index.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.entities.WhatsUp;
import ch.brilenex.android.data.interfaces.DetailViewItem;

import java.util.List;

/**
 * The map's list: one group per layer with its title, and below it the layer's items with their
 * titles and, for pins, the pin image of their status. groups and children share their positions.
 */
public class MapListAdapter extends BaseExpandableListAdapter {

	private LayoutInflater mInflater;
	private List<DataManager.MapLayer> mGroups;
	/**
	 * One list of items per group, at the group's index.
	 */
	private List<List<WhatsUp>> mChildren;

	public MapListAdapter(Context context, List<DataManager.MapLayer> groups, List<List<WhatsUp>> children) {
		mInflater = LayoutInflater.from(context);
		mGroups = groups;
		mChildren = children;
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mChildren.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	/**
	 * Returns the {@link WhatsUp} at this position.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the position within the group, so children of different groups share ids;
		// hasStableIds returning false says that ids do not follow items across changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, as in getChildView.
			convertView = mInflater.inflate(R.layout.expandable_list_category, null);
		}
		((TextView) convertView.findViewById(R.id.expandable_list_category)).setText(mGroups.get(groupPosition).getTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.expandable_list_item, null);
		}
		WhatsUp item = mChildren.get(groupPosition).get(childPosition);
		((TextView) convertView.findViewById(R.id.expandable_item_title)).setText(item.getTitle());

		ImageView img = (ImageView) convertView.findViewById(R.id.expandable_item_image);
		// The same status to image mapping as the detail screen; a recycled row hides it for
		// items that are no pins.
		if (item.isPin()) {
			if (item.getPinStatus() == DetailViewItem.PinStatus.ON) {
				img.setImageResource(R.drawable.pin_onoff_on);
			} else if (item.getPinStatus() == DetailViewItem.PinStatus.ONOFF) {
				img.setImageResource(R.drawable.pin_onoff_onoff);
			} else {
				img.setImageResource(R.drawable.pin_onoff_off);
			}
			img.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child can be selected, so child clicks reach the list's listener.
		return true;
	}
}

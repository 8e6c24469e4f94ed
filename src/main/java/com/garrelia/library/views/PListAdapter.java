/*
 * Binds a list of map items to list rows. Each row is inflated from one layout resource, and for
 * each index i the string under from[i] goes into the child with id to[i]. TextView children get
 * it as text; AsyncImageView children get it as an image URL through setImageURL.
 */
package com.garrelia.library.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PListAdapter extends BaseAdapter
{
	private static final String TAG = "PListAdapter";
	private static final boolean D = false;
	
    private Activity mActivity;
    private ArrayList<Object> mCurrentData;
    private String[] mFrom;
    private int[] mTo;
    /**
     * Each adapter inflates with its own activity's inflater.
     */
    private LayoutInflater mInflater = null;
    private int mListItemResourceId;
    
	public PListAdapter(Activity a, List<Object> nsArray, int listItemResourceId, String[] from, int[] to) {
        mActivity = a;
        // The list is cast rather than copied, so it must be an ArrayList, and later changes to it
        // show up in the adapter.
        mCurrentData = (ArrayList<Object>) nsArray;
        mListItemResourceId = listItemResourceId;
        mFrom = from;
        mTo = to;
        
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		return mCurrentData.size() ;
	}

	@Override
	public Object getItem(int position) {
		return mCurrentData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;
        if(convertView==null)
            vi = mInflater.inflate(mListItemResourceId, null);
		
        Map<String, Object> detailData;
        // Each item must be a Map whose values under the from keys are Strings; mTo must be at
        // least as long as mFrom.
        detailData = (Map<String, Object>)mCurrentData.get(position);
             
        for (int i=0; i<mFrom.length; i++) {
          	// Exact class equality is used, so subclasses such as Button or EditText are left
          	// unset.
          	Class viewClass = vi.findViewById(mTo[i]).getClass();
        	String data = (String) detailData.get(mFrom[i]);
        	if (viewClass == TextView.class) {
        		TextView txt = (TextView) vi.findViewById(mTo[i]); 
        		txt.setText(data);
        	} else if (viewClass == AsyncImageView.class) {
        		AsyncImageView aImg = (AsyncImageView) vi.findViewById(mTo[i]);
        		aImg.setImageURL(data);
        	}
        }
        
        return vi;
	}

}

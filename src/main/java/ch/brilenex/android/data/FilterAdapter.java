/*
 * Binds a list of FilterCategory entries to rows that hold a checkbox and a title, so the user can
 * toggle each category's checked flag. Rows are recycled through a ViewHolder kept as the view's
 * tag. The checked state lives only in the FilterCategory objects, so each bind reads it back into
 * the checkbox.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.entities.FilterCategory;

import java.util.List;

public class FilterAdapter extends BaseAdapter {

   private Context mContext;

   private List<FilterCategory> mCategoryList;
   
   public FilterAdapter(Context context, List<FilterCategory> cats) {
      mContext = context;
      mCategoryList = cats;
   }
   
   @Override
   public int getCount() {
      return mCategoryList.size();
   }

   @Override
   public Object getItem(int position) {
      return mCategoryList.get(position);
   }

   @Override
   public long getItemId(int position) {
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      
      final FilterCategory element = mCategoryList.get(position);
      
      ViewHolder holder = null;
      if (convertView == null) {
         convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_settings_item, null);
         holder = new ViewHolder();
         
         holder.checkbox = (CheckBox)convertView.findViewById(R.id.poi_filter_item_checkbox);
         holder.title = (TextView)convertView.findViewById(R.id.poi_filter_item_title);
         
         convertView.setTag(holder);
      } else {
         holder = (ViewHolder)convertView.getTag();
      }
      
      if (element.getTitle() != null) {
         holder.title.setText(element.getTitle());
      }
      
      // Listeners are set again on every bind so that a recycled row toggles the element it now
      // shows, not the one it held before. A row tap changes only the model, so
      // notifyDataSetChanged is needed to redraw the checkbox.
      convertView.setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            element.setChecked(!element.isChecked());
            notifyDataSetChanged();
         }
      });
      
      holder.checkbox.setChecked(element.isChecked());
      // The checkbox has already flipped its own state when clicked, so here only the model is
      // updated and no refresh follows.
      holder.checkbox.setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            element.setChecked(!element.isChecked());
         }
      });

      return convertView;
   }
   
   private static class ViewHolder {
      CheckBox checkbox;
      TextView title;
   }
   
}

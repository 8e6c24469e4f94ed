/*
 * Binds Weather entries to rows with a title, description, image and a three-by-three grid of text
 * cells. The grid is filled row by row from getRowData: column 0 goes to a location view, column 1
 * to a temperature view and column 2 to a wind view. Child views are found once per inflated row
 * and kept in a ViewHolder tag for recycled rows.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.entities.Weather;

import java.util.List;

public class WeatherAdapter extends BaseAdapter {

   private LayoutInflater mInflater;

   private Context mContext = null;

   private List<Weather> mCurrentData = null;

   public WeatherAdapter(Context context, List<Weather> items) {
      mContext = context;
      mInflater = LayoutInflater.from(context);
      mCurrentData = items;
   }

   public int getCount() {
      return mCurrentData.size();
   }

   public Object getItem(int position) {
      return mCurrentData.get(position);
   }

   public long getItemId(int position) {
      return position;
   }

   public View getView(int position, View convertView, ViewGroup parent) {
      
      Weather element = mCurrentData.get(position);

      View v = convertView;
      ViewHolder holder = null;
      if (v == null) {
         v = mInflater.inflate(R.layout.weather_list_item, null);
         holder = new ViewHolder();
         holder.title = (TextView)v.findViewById(R.id.weather_list_item_title);
         holder.description = (TextView)v.findViewById(R.id.weather_list_item_description);
         holder.rows[0][0] = (TextView)v.findViewById(R.id.weather_list_item_location_one);
         holder.rows[0][1] = (TextView)v.findViewById(R.id.weather_list_item_temp_one);
         holder.rows[0][2] = (TextView)v.findViewById(R.id.weather_list_item_wind_one);
         holder.rows[1][0] = (TextView)v.findViewById(R.id.weather_list_item_location_two);
         holder.rows[1][1] = (TextView)v.findViewById(R.id.weather_list_item_temp_two);
         holder.rows[1][2] = (TextView)v.findViewById(R.id.weather_list_item_wind_two);
         holder.rows[2][0] = (TextView)v.findViewById(R.id.weather_list_item_location_three);
         holder.rows[2][1] = (TextView)v.findViewById(R.id.weather_list_item_temp_three);
         holder.rows[2][2] = (TextView)v.findViewById(R.id.weather_list_item_wind_three);
         holder.image = (ImageView)v.findViewById(R.id.weather_list_item_image);
         
         v.setTag(holder);
      } else {
         holder = (ViewHolder)v.getTag();
      }
      
      holder.title.setText(element.getTitle());
      holder.description.setText(element.getDescription());
      
      // The loop runs for rows.length, which is always 3, so getRowData must answer for indexes 0
      // to 2 with at least three strings each; otherwise get throws IndexOutOfBoundsException. For
      // example, i = 1 fills the second row's location, temperature and wind.
      for (int i = 0; i < holder.rows.length; i++) {
         List<String> rowItems = element.getRowData(i);
         holder.rows[i][0].setText(rowItems.get(0));
         holder.rows[i][1].setText(rowItems.get(1));
         holder.rows[i][2].setText(rowItems.get(2));
      }
      
      holder.image.setImageDrawable(element.getImage());
      
      return v;
   }

   private static class ViewHolder {
      ImageView image;
      TextView title;
      TextView description;
      /**
       * Indexed as [row][column]. The grid is allocated with each holder and its views are looked
       * up in getView.
       */
      TextView[][] rows = new TextView[3][3];
   }

}

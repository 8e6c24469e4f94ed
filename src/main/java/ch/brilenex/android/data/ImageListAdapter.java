/*
 * Binds CarpetListItem entries to rows with an image, title, subtitle, teaser and an optional
 * compass. Each row's child views are looked up once and kept in a ViewHolder tag. Every bind sets
 * the text and visibility of each child again, because a recycled row still carries the previous
 * item's state. The image comes from the item's bitmap, from its URL through the shared
 * ImageDownloader, or else from a placeholder drawable.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.brilenex.android.R;
import ch.brilenex.android.data.interfaces.CarpetListCompassItem;
import ch.brilenex.android.data.interfaces.CarpetListItem;
import ch.brilenex.android.view.CompassView;

import com.garrelia.library.image.ImageDownloader;

import java.util.List;

public class ImageListAdapter extends BaseAdapter {

   private static final String TAG = "ImageListAdapter";
   
   private LayoutInflater mInflater;

   private Context mContext = null;

   private List<CarpetListItem> mCurrentData = null;
   
   private ImageDownloader mImageDownloader;

   public ImageListAdapter(Context context, List<? extends CarpetListItem> items) {
      mContext = context;
      mInflater = LayoutInflater.from(context);
      mCurrentData = (List<CarpetListItem>)items;
      mImageDownloader = new ImageDownloader();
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
      
      CarpetListItem element = mCurrentData.get(position);

      View v = convertView;
      ViewHolder holder = null;
      if (v == null) {
         v = mInflater.inflate(R.layout.carpet_list_item, null);
         holder = new ViewHolder();
         holder.image = (ImageView)v.findViewById(R.id.carpet_list_item_image);
         holder.asyncimage = (ImageView)v.findViewById(R.id.carpet_list_item_asyncimage);
         holder.compass = (CompassView)v.findViewById(R.id.carpet_list_item_info_compass);
         holder.title = (TextView)v.findViewById(R.id.carpet_list_item_title);
         holder.subtitle = (TextView)v.findViewById(R.id.carpet_list_item_subtitle);
         holder.teaser = (TextView)v.findViewById(R.id.carpet_list_item_teaser);
         holder.imagePb = (ProgressBar)v.findViewById(R.id.imagePb);
         
         v.setTag(holder);
      } else {
         holder = (ViewHolder)v.getTag();
      }
      
      // There are three image cases: a local bitmap goes into image; a usable URL is downloaded
      // into asyncimage with imagePb as the progress indicator; anything else gets the placeholder
      // in image. In each case exactly one of image and asyncimage stays visible.
      if (element.getImage() != null) {
         holder.image.setImageBitmap(element.getImage());
         // A reused row may have shown the async image or the placeholder before.
         holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
         holder.image.setVisibility(View.VISIBLE);
         holder.asyncimage.setVisibility(View.GONE);
      } else {
         holder.image.setVisibility(View.GONE);
         
         if (isValid(element.getImageURL())) {
            mImageDownloader.download(element.getImageURL(), holder.asyncimage, holder.imagePb, 0, 0);
            holder.asyncimage.setVisibility(View.VISIBLE);
         } else {
            // The placeholder is fitted whole with CENTER_INSIDE, unlike the CENTER_CROP used for
            // local bitmaps.
            Drawable d = mContext.getResources().getDrawable(R.drawable.placemarker_quad);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.image.setImageDrawable(d);
            holder.image.setVisibility(View.VISIBLE);
            holder.asyncimage.setVisibility(View.GONE);
         }
      }
      
      if (element.getTitle() != null) {
         holder.title.setText(element.getTitle());
         holder.title.setVisibility(View.VISIBLE);
      } else {
         holder.title.setVisibility(View.GONE);
      }
      
      if (element.getSubTitle() != null) {
         holder.subtitle.setText(element.getSubTitle());
         holder.subtitle.setVisibility(View.VISIBLE);
      } else {
         holder.subtitle.setVisibility(View.GONE);
      }
      
      // An unusable teaser is set INVISIBLE rather than GONE, so it still takes its space in the
      // layout, while a missing title or subtitle collapses.
      if (isValid(element.getTeaser())) {
         holder.teaser.setText(element.getTeaser());
         holder.teaser.setVisibility(View.VISIBLE);
      } else {
         holder.teaser.setVisibility(View.INVISIBLE);
      }
      
      // The compass shows only for items that implement CarpetListCompassItem and whose
      // showCompass returns true; every other case hides it.
      if (element instanceof CarpetListCompassItem) {
         if (((CarpetListCompassItem)element).showCompass()) {
            holder.compass.setCompassItem(((CarpetListCompassItem)element));
            holder.compass.setVisibility(View.VISIBLE);
         } else {
            holder.compass.setVisibility(View.GONE);
         }
      } else {
         holder.compass.setVisibility(View.GONE);
      }

      return v;
   }
   
   
   private boolean isValid(String s) {
      return s != null && !s.equals("")
         && !s.equals("null") && !s.equals("http://");
   }

   private static class ViewHolder {
      ImageView image;
      ImageView asyncimage;
      CompassView compass;
      TextView title;
      TextView subtitle;
      TextView teaser;
      ProgressBar imagePb;
   }

}

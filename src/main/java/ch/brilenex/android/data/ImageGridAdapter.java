/*
 * Feeds a grid with one square image cell per CarpetListItem. A cell shows the item's bitmap if it
 * has one; otherwise the shared ImageDownloader loads the image from the item's URL into the cell.
 * Recycled ImageViews are reused as they are, so each bind sets the scale type again.
 */
package ch.brilenex.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import ch.brilenex.android.data.interfaces.CarpetListItem;
import ch.brilenex.android.view.ImageCarpetView;

import com.garrelia.library.GarreliaApp;
import com.garrelia.library.image.ImageDownloader;

import java.util.List;

public class ImageGridAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private Context mContext = null;

    private List<CarpetListItem> mCurrentData = null;

    private ImageDownloader mImageDownloader;

    public ImageGridAdapter(Context context, List<? extends CarpetListItem> items) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Unchecked cast of the caller's list, which is not copied. The adapter only reads from
        // it, and later changes show once the grid refreshes.
        mCurrentData = (List<CarpetListItem>) items;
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

        ImageView imageView;

        if (convertView == null) {

            imageView = new ImageView(mContext);
            // Cells are square, CARPET_IMAGE_WIDTH dp on both sides.
            imageView.setLayoutParams(new AbsListView.LayoutParams(GarreliaApp.getPXfromDP(ImageCarpetView.CARPET_IMAGE_WIDTH), GarreliaApp.getPXfromDP(ImageCarpetView.CARPET_IMAGE_WIDTH)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (ImageView) convertView;
        }

        // Local bitmaps are fitted whole with CENTER_INSIDE, while downloaded images fill the cell
        // with CENTER_CROP. The download is passed no progress bar.
        if (mCurrentData.get(position).getImage() != null) {
            imageView.setImageBitmap(mCurrentData.get(position).getImage());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            mImageDownloader.download(mCurrentData.get(position).getImageURL(), imageView, null, 0, 0);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        return imageView;
    }

    /**
     * Builds a drawable that shows the bitmap unchanged by default. While pressed, it shows a
     * mutable ARGB_8888 copy through a LightingColorFilter that multiplies by red and adds blue,
     * which keeps only the red channel and sets blue to full.
     */
    private Drawable getStateListDrawable(Bitmap b) {
        StateListDrawable drawable = new StateListDrawable();
        BitmapDrawable bd = new BitmapDrawable(b.copy(Bitmap.Config.ARGB_8888, true));
        bd.setColorFilter(new LightingColorFilter(Color.RED, Color.BLUE));
        // The pressed state is added first because StateListDrawable picks the first matching set,
        // and the empty set matches every state.
        drawable.addState(new int[] { android.R.attr.state_pressed }, bd);
        drawable.addState(new int[] {}, new BitmapDrawable(b));

        return drawable;
    }

}

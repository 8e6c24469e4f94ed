package ch.brilenex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import ch.brilenex.android.R;
import ch.brilenex.android.data.ImageGridAdapter;
import ch.brilenex.android.data.ImageListAdapter;
import ch.brilenex.android.data.interfaces.DetailViewItem;

import com.garrelia.library.GarreliaApp;

import java.util.List;

/**
 * A ViewFlipper with two pages built from the same elements and listener: the image grid at index
 * VIEW_CARPET and the list at index VIEW_LIST. fillCarpet loads the data into both pages.
 */
public class ImageCarpetView extends ViewFlipper {

	private static final boolean D = true;
	private static final String TAG = "ImageCarpetView";

	/** The width of the images in the grid of the first view of the carpet. */
	public static final int CARPET_IMAGE_WIDTH = 80;
	/** Index of the first page of the carpet, the grid of images. */
	public static final int VIEW_CARPET = 0;
	/** Index of the second page of the carpet, the listview. */
	public static final int VIEW_LIST = 1;

	/** This listener is called if one element is clicked on the GridView. */
	private ImageCarpetView.OnClickListener mListener;
	/** this inflated view represents the whole grid view */
	private RelativeLayout mCarpetLayout;
	/** this inflated view represents the whole list view */
	private RelativeLayout mListLayout;
	/** this is the gridview whoch displays all images */
	private GridView mGridView;
	/** this is the listview whoch displays all images */
	private ListView mListView;
	/** Scroll view of the carpet; never assigned. */
	@SuppressWarnings("unused")
	private ScrollView mScrollView;
	/** This is the cached list of elements to display in the carpet. */
	private List<? extends DetailViewItem> mElements;
	/** Click listener for single elements; never assigned. */
	private View.OnClickListener mElementClickListener;

	/** Amount of columns to be displayed in the grid view. */
	private int mColumnCount;

	/**
	 * This {@link OnClickListener} is implemented by any class that uses the
	 * {@link ImageCarpetView}
	 */
	public interface OnClickListener {
		/**
		 * This is called after a tile/list item is clicked.
		 * 
		 * @param position
		 *            this is the position in the list of {@link DetailViewItem}
		 *            s
		 * @param item
		 *            the object that belongs to the clicked listitem at
		 *            position
		 */
		void onClick(int position, DetailViewItem item);
	}

	/**
	 * Constructor for this {@link ViewFlipper} with attributes.
	 * 
	 * @param context
	 * @param attrs
	 */
	public ImageCarpetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Children are inflated here so both pages exist before fillCarpet or showProgress is
		// called.
		initViews();
	}

	/**
	 * Constructor for this {@link ViewFlipper} called if no attributes are
	 * set.
	 * 
	 * @param context
	 */
	public ImageCarpetView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * This method starts the computation for the already set data. This methods
	 * needs to be called if the data changes and the cache should be updated.
	 * Futhermore it hides the spinner. To show the spinner, use
	 * {@link #showProgress()}.
	 * 
	 * @param elements
	 * @param columns
	 * @param listener
	 */
	public void fillCarpet(final List<? extends DetailViewItem> elements, int columns,
			final ImageCarpetView.OnClickListener listener) {

		// The fields are assigned before initCarpet and initList because both read them. A null
		// list leaves the current adapters in place but still hides the spinner.
		mElements = elements;
		mListener = listener;
		mColumnCount = columns;
		initCarpet();
		initList();
		hideProgress();
	}

	/** Inflate the views used in this {@link ViewFlipper} */
	private void initViews() {
		mCarpetLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.carpet_scroll, null);
		this.mGridView = (GridView) mCarpetLayout.findViewById(R.id.carpet_grid);

		mListLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.carpet_list, null);
		this.mListView = (ListView) mListLayout.findViewById(R.id.carpet_list);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		// Index 1 can only be used once a child sits at index 0, so the carpet must be added
		// before the list. Both pages share one params object.
		addView(mCarpetLayout, VIEW_CARPET, params);
		addView(mListLayout, VIEW_LIST, params);
	}

	/**
	 * This creates the first view in the {@link ImageCarpetView} representing
	 * the carpet of tiles.
	 */
	private void initCarpet() {
		if (mElements != null) {
			Display display = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			int screenWidth = display.getWidth();
			// Columns are how many converted tile widths fit the screen width, truncated: a 480
			// pixel screen with a converted width of 120 gives 4, and a 500 pixel screen also
			// gives 4. A converted width of 0 would throw ArithmeticException.
			int columnimages = screenWidth / GarreliaApp.getPXfromDP(CARPET_IMAGE_WIDTH);
			mGridView.setNumColumns(columnimages);
			this.mGridView.setColumnWidth(GarreliaApp.getPXfromDP(CARPET_IMAGE_WIDTH));
			mGridView.setAdapter(new ImageGridAdapter(this.getContext(), this.mElements));
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes mElements directly, so the adapter must show the
					// elements in list order. mListener is read at click time, so clicks go to the
					// listener from the latest fillCarpet call.
					mListener.onClick(position, mElements.get(position));
				}
			});
		}
	}

	/**
	 * This creates the second view in the {@link ImageCarpetView} representing
	 * a list.
	 */
	private void initList() {
		if (mElements != null) {
			mListView.setAdapter(new ImageListAdapter(this.getContext(), this.mElements));
			mListView.setFastScrollEnabled(true);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Same rule as the grid: the list position must match the index in mElements.
					mListener.onClick(position, mElements.get(position));
				}
			});
		}
	}

	/** Method to show the spinner of the carpet */
	public void showProgress() {
		// getCurrentView is null only when there are no children, and initViews adds two, so the
		// guard passes after construction. Each page has its own progress views with the same ids,
		// so each layout is searched separately.
		if (getCurrentView() != null) {
			mCarpetLayout.findViewById(R.id.carpet_progressbar).setVisibility(View.VISIBLE);
			mListLayout.findViewById(R.id.carpet_progressbar).setVisibility(View.VISIBLE);
			mCarpetLayout.findViewById(R.id.carpet_progressview).setVisibility(View.VISIBLE);
			mListLayout.findViewById(R.id.carpet_progressview).setVisibility(View.VISIBLE);
		}
	}

	/** Method to hide the spinner of the carpet */
	private void hideProgress() {
		if (getCurrentView() != null) {
			mCarpetLayout.findViewById(R.id.carpet_progressbar).setVisibility(View.GONE);
			mListLayout.findViewById(R.id.carpet_progressbar).setVisibility(View.GONE);
			mCarpetLayout.findViewById(R.id.carpet_progressview).setVisibility(View.GONE);
			mListLayout.findViewById(R.id.carpet_progressview).setVisibility(View.GONE);
		}
	}

}

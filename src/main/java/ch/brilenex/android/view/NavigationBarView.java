package ch.brilenex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.brilenex.android.R;

/**
 * A bar holding the inflated navigationbar layout. The right side has a text button and an image
 * button; the image and text setters each show one of them and hide the other.
 */
public class NavigationBarView extends LinearLayout {

	private RelativeLayout mNavigationBarLayout;

	public interface NavigationBarInterface {

		/**
		 * This method is called after a click on the left navigation bar button.
		 * 
		 * @param view
		 *            {@link View}
		 */
		void onLeftNavigationBarButtonClick(View view);

		/**
		 * This method is called after a click on the right navigation bar
		 * button.
		 * 
		 * @param view
		 *            {@link View}
		 */
		void onRightNavigationBarButtonClick(View view);
	}

	/**
	 * constructor creating just {@link NavigationBarView}
	 */
	public NavigationBarView(Context context) {
		super(context);
		initView();
	}

	public NavigationBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// Inflated without a parent, so the layout's own root params are dropped; the params below
		// set its size instead.
		mNavigationBarLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.navigationbar, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(mNavigationBarLayout, params);
	}

	/**
	 * Sets the visibility of the left navigationbar button.
	 * 
	 * @param visibility
	 *            View visibility ({@link View#VISIBLE}, {@link View#INVISIBLE}
	 *            or {@link View#GONE})
	 */
	public void setLeftButtonVisibility(int visibility) {
		mNavigationBarLayout.findViewById(R.id.navigationbar_button_left).setVisibility(visibility);
	}

	/**
	 * Sets the visibility of the right navigationbar button.
	 * 
	 * @param visibility
	 *            View visibility ({@link View#VISIBLE}, {@link View#INVISIBLE}
	 *            or {@link View#GONE})
	 */
	public void setRightButtonVisibility(int visibility) {
		// Only the text button is affected; the image button shown by setRightButtonImageResource
		// keeps its visibility.
		mNavigationBarLayout.findViewById(R.id.navigationbar_button_right).setVisibility(visibility);
	}

	/**
	 * Sets the image of the right navigationbar button. If you set an image,
	 * the button text gets hidden.
	 * 
	 * @param resId
	 *            the resource identifier for the image to display
	 */
	public void setRightButtonImageResource(int resId) {
		ImageButton btn = (ImageButton) mNavigationBarLayout.findViewById(R.id.navigationbar_image_button_right);
		btn.setImageResource(resId);
		btn.setVisibility(View.VISIBLE);

		// The text button is hidden so that only the image shows.
		mNavigationBarLayout.findViewById(R.id.navigationbar_button_right).setVisibility(View.GONE);
	}

	/**
	 * Sets the text of the right navigationbar button. If you set a text, the
	 * button image gets hidden.
	 */
	public void setRightButtonText(String text) {
		((Button) mNavigationBarLayout.findViewById(R.id.navigationbar_button_right)).setText(text);

		mNavigationBarLayout.findViewById(R.id.navigationbar_image_button_right).setVisibility(View.GONE);
		mNavigationBarLayout.findViewById(R.id.navigationbar_button_right).setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the text of the left navigationbar button.
	 */
	public void setLeftButtonText(String text) {
		((Button) mNavigationBarLayout.findViewById(R.id.navigationbar_button_left)).setText(text);
	}
}

package ch.brilenex.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.brilenex.android.R;

/**
 * A toolbar with left and right image buttons, a two-segment switch and an information text that
 * replaces the switch and the right button while it is shown.
 */
public class ToolBarView extends LinearLayout {

	/** Identifier for the left segment. */
	public static final Integer SEGMENT_LEFT = 0;
	/** Identifier for the right segment. */
	public static final Integer SEGMENT_RIGHT = 1;

	private LinearLayout mToolBarLayout;

	private ImageButton mLeftButton;
	private ImageButton mRightButton;
	private TextView mInformationText;

	private Button mSegmentButtonLeft;
	private Button mSegmentButtonRight;

	/**
	 * Null until initView finishes, then always SEGMENT_LEFT or SEGMENT_RIGHT.
	 */
	private Integer mCurrentlyToggledButton;

	private OnSegmentToggle mListener;

	/**
	 * Listener for all segment buttons. Does the visual representation of the
	 * segments and calls the listener.
	 * 
	 * @see ToolBarView#setOnSegmentClickListener(OnSegmentToggle)
	 */
	View.OnClickListener mSegmentClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no listener set, a click changes neither the backgrounds nor the selected
			// segment.
			if (mListener != null) {
				Integer state = (Integer) v.getTag();
				// Compared by identity, which holds because the tags are only the SEGMENT_
				// constants themselves. Clicking the already selected segment does nothing.
				if (mCurrentlyToggledButton != state) {
					if (state == SEGMENT_LEFT) {
						mSegmentButtonLeft.setBackgroundResource(R.drawable.seg_left_active);
						mSegmentButtonRight.setBackgroundResource(R.drawable.seg_right_inactive);
					} else if (state == SEGMENT_RIGHT) {
						mSegmentButtonLeft.setBackgroundResource(R.drawable.seg_left_inactive);
						mSegmentButtonRight.setBackgroundResource(R.drawable.seg_right_active);
					}
					mCurrentlyToggledButton = state;
					// The state is updated before the callback, so a listener that triggers
					// another segment click sees the new selection.
					mListener.onToggle(state);
				}
			}
		}
	};

	public ToolBarView(Context context) {
		super(context);
		initView();
	}

	public ToolBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		mToolBarLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.toolbar, null);

		mLeftButton = (ImageButton) mToolBarLayout.findViewById(R.id.toolbar_button_left);
		mRightButton = (ImageButton) mToolBarLayout.findViewById(R.id.toolbar_button_right);
		mInformationText = (TextView) mToolBarLayout.findViewById(R.id.toolbar_information_text);

		mSegmentButtonLeft = (Button) mToolBarLayout.findViewById(R.id.toolbar_button_seg_left);
		mSegmentButtonLeft.setTag(SEGMENT_LEFT);
		mSegmentButtonLeft.setOnClickListener(mSegmentClickListener);
		mSegmentButtonRight = (Button) mToolBarLayout.findViewById(R.id.toolbar_button_seg_right);
		mSegmentButtonRight.setTag(SEGMENT_RIGHT);
		mSegmentButtonRight.setOnClickListener(mSegmentClickListener);
		// No listener is set yet, so this click does nothing. The next line marks the left segment
		// as selected directly, and its background stays as the layout defines it. Selecting left
		// later is therefore ignored as a repeat.
		mSegmentButtonLeft.performClick();
		mCurrentlyToggledButton = (Integer) mSegmentButtonLeft.getTag();

		defaultLeftButton();
		defaultRightButton();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		addView(mToolBarLayout, params);
	}

	private void defaultLeftButton() {
		// set default refresh
		mLeftButton.setImageResource(R.drawable.toolbar_button_refresh);
	}

	private void defaultRightButton() {
		// set default add
		mRightButton.setImageResource(R.drawable.toolbar_button_add);
	}

	public void setLeftButtonVisibility(int visibility) {
		mLeftButton.setVisibility(visibility);
	}

	public void setLeftButtonClickListener(OnClickListener listener) {
		mLeftButton.setOnClickListener(listener);
	}

	public void setRightButtonVisibility(int visibility) {
		mRightButton.setVisibility(visibility);
	}

	public void setRightButtonClickListener(OnClickListener listener) {
		mRightButton.setOnClickListener(listener);
	}

	public void setRightSegmentText(String text) {
		mSegmentButtonRight.setText(text);
	}

	public void setLeftSegmentText(String text) {
		mSegmentButtonLeft.setText(text);
	}

	public void setInformationText(String text) {
		mInformationText.setText(text);
		mInformationText.setVisibility(VISIBLE);
		// The segments and the right button stay hidden until removeInformationText is called.
		mSegmentButtonLeft.setVisibility(GONE);
		mSegmentButtonRight.setVisibility(GONE);
		mRightButton.setVisibility(GONE);
	}

	public void removeInformationText() {
		mInformationText.setText("");
		mInformationText.setVisibility(GONE);
		mSegmentButtonLeft.setVisibility(VISIBLE);
		mSegmentButtonRight.setVisibility(VISIBLE);
		// Makes the right button visible even if setRightButtonVisibility hid it before.
		mRightButton.setVisibility(VISIBLE);
	}

	/**
	 * Sets the listener that get called by any click action on the segment
	 * bar.
	 * 
	 * @param listener
	 *            the {@link OnSegmentToggle} that will be called
	 * @see OnSegmentToggle
	 */
	public void setOnSegmentClickListener(OnSegmentToggle listener) {
		mListener = listener;
	}

	/**
	 * Default selected segement button is the left one. To override this use
	 * this method.
	 * 
	 * @param id
	 *            the identifier of the {@link Button}
	 */
	public void setSelectedSegmentButton(Integer id) {
		// Compared by identity: only SEGMENT_LEFT, SEGMENT_RIGHT or autoboxed 0 and 1 (the same
		// cached Integer objects) match, and any other value is ignored. The click only takes
		// effect once a listener has been set.
		if(id == SEGMENT_LEFT) {
			mSegmentButtonLeft.performClick();
		} else if(id == SEGMENT_RIGHT) {
			mSegmentButtonRight.performClick();
		}
	}

	/**
	 * {@link OnSegmentToggle} to listen to {@link Button}s on the
	 * {@link ToolBarView}.
	 */
	public interface OnSegmentToggle {
		/**
		 * This calles after one button of the segment was clicked.
		 * 
		 * @param segment
		 *            the identifier for the toggled {@link Button}
		 */
		void onToggle(Integer segment);
	}
}

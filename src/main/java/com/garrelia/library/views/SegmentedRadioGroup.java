/*
 * Gives each child a segment background by its position, once inflation is done. Buttons added
 * later keep their own background.
 */
package com.garrelia.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.garrelia.library.R;

/**
 * A RadioGroup drawn as one segmented control: once inflated, the first button gets the left
 * segment, the last one the right segment and those between the middle one.
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			int background = R.drawable.segment_radio_middle;
			// Checked first, so a lone button gets the left segment.
			if (i == 0) {
				background = R.drawable.segment_radio_left;
			} else if (i == count - 1) {
				background = R.drawable.segment_radio_right;
			}
			// Applied to every child, whatever its type.
			getChildAt(i).setBackgroundResource(background);
		}
	}
}

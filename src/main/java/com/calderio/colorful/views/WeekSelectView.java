/*
 * Row of seven equal-width CheckBoxes built from R.array.week_days, read and written as a 7-bit
 * mask in which child i is bit i. setWeekSelectStatus only checks boxes and never calls back. A
 * tap rebuilds the whole mask and reports it.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calderio.colorful.R;

/**
 * Seven day toggles, Sunday to Saturday being bits 0 to 6 of the week mask.
 */
public class WeekSelectView extends LinearLayout implements View.OnClickListener {

	public interface WeekSelectCallback {
		void onWeekSelectChange(View v, int week);
	}

	private WeekSelectCallback weekSelectCallback;

	public WeekSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Child order follows the array, and both mask methods cast the first seven children, so
		// the array needs at least seven entries.
		for (String day : getResources().getStringArray(R.array.week_days)) {
			CheckBox dayBox = new CheckBox(context);
			dayBox.setText(day);
			dayBox.setOnClickListener(this);
			addView(dayBox, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public void setWeekSelectCallback(WeekSelectCallback weekSelectCallback) {
		this.weekSelectCallback = weekSelectCallback;
	}

	/**
	 * Shows the seven low bits of week; bit 7, the on flag, is ignored.
	 */
	public void setWeekSelectStatus(int week) {
		// For example, week 0xbe has bits 1 to 5 set, so children 1 to 5 are checked and 0 and 6
		// are not.
		for (int i = 0; i < 7; i++) {
			((CheckBox) getChildAt(i)).setChecked((week >> i & 1) == 1);
		}
	}

	@Override
	public void onClick(View v) {
		int week = 0;
		// The mask is rebuilt from every box rather than by flipping the tapped one's bit, so it
		// always matches the screen. For example, Sunday and Wednesday checked give 1<<0 | 1<<3 =
		// 0x09.
		for (int i = 0; i < 7; i++) {
			if (((CheckBox) getChildAt(i)).isChecked()) {
				week |= 1 << i;
			}
		}
		if (weekSelectCallback != null) {
			weekSelectCallback.onWeekSelectChange(this, week);
		}
	}
}

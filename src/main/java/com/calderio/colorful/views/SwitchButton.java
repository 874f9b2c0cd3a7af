/*
 * Switch that reports only user taps: performClick lets the Switch toggle, then passes the new
 * checked state to the single listener. openButton and closeButton set the state without calling
 * the listener, so showing a value that came from elsewhere triggers nothing.
 */
package com.calderio.colorful.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

/**
 * An on/off switch. A tap flips it and tells the listener; openButton and closeButton only show a
 * state and tell no one.
 */
public class SwitchButton extends Switch {

	public interface OnSwitchListener {
		void onSwitchChange(View v, boolean status);
	}

	private OnSwitchListener onSwitchListener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
		this.onSwitchListener = onSwitchListener;
	}

	@Override
	public boolean performClick() {
		// CompoundButton.performClick toggles before anything else, so isChecked below already
		// gives the new state.
		boolean handled = super.performClick();
		if (onSwitchListener != null) {
			onSwitchListener.onSwitchChange(this, isChecked());
		}
		return handled;
	}

	public void openButton() {
		setChecked(true);
	}

	public void closeButton() {
		setChecked(false);
	}
}

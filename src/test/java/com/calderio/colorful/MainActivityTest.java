/*
 * Robolectric smoke test: with no light linked, the timer screen must show both slots at 00:00
 * with their switches off.
 */
package com.calderio.colorful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensTheTimerScreen() {
		// setupActivity runs create, start and resume, so the views the fragment adds are in the
		// hierarchy that findViewById searches.
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("00:00", ((TextView) activity.findViewById(R.id.id_tv_timing_alarm_on_time)).getText().toString());
		assertEquals("00:00", ((TextView) activity.findViewById(R.id.id_tv_timing_alarm_off_time)).getText().toString());
		assertFalse(((Switch) activity.findViewById(R.id.id_sb_alarm_on)).isChecked());
		assertFalse(((Switch) activity.findViewById(R.id.id_sb_alarm_off)).isChecked());
	}
}

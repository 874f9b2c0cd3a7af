/*
 * Robolectric tests of the timer screen, driven against the Light test device, each test using its
 * own address. They check that the app reads both slots and sets the light's clock when a light
 * appears, and again after it returns. They check that picker, switch and day edits write the
 * right slot bytes, and that a hidden or destroyed screen opens no connection. They also check
 * that an edit with no light toasts and changes nothing. Assertions assume the app's polling and
 * sends finish within the simulated seconds given to idle.
 */
package com.calderio.colorful.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calderio.colorful.MainActivity;
import com.calderio.colorful.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

import light.Light;

@RunWith(RobolectricTestRunner.class)
public class TimingFragmentTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private FragmentActivity activity;

	/**
	 * setup() drives the activity through create, start, resume and visible. The controller is
	 * kept so that a test can run the later lifecycle itself.
	 */
	private void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Runs main-looper tasks due within the given seconds. Tests allow about three seconds to find
	 * and read a light and one second to send an edit.
	 */
	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A connected light: slot 0 07:30, Monday to Friday, on; slot 1 22:15, every day, off. */
	private Light seededLight(String address) {
		Light light = Light.connect(context, address);
		// Bit 7 (0x80) is the on flag, and 0x3e sets bits 1 to 5.
		light.slots[0] = new int[]{7, 30, 0, 0x80 | 0x3e};
		light.slots[1] = new int[]{22, 15, 0, 0x7f};
		return light;
	}

	private Light openWithLight(String address) {
		Light light = seededLight(address);
		open();
		idle(3);
		return light;
	}

	private String time(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean on(int id) {
		return ((Checkable) activity.findViewById(id)).isChecked();
	}

	/**
	 * Rebuilds the mask from the day boxes the way WeekSelectView does. The on flag is never part
	 * of it, so slot 0 reads back as 0x3e.
	 */
	private int weeks(int id) {
		ViewGroup days = activity.findViewById(id);
		int week = 0;
		for (int i = 0; i < 7; i++) {
			week |= ((CheckBox) days.getChildAt(i)).isChecked() ? 1 << i : 0;
		}
		return week;
	}

	@Test
	public void readsTheLightsTimersWhenItConnectsAndAgainWhenItComesBack() {
		open();
		idle(2);
		Light light = seededLight("00:00:00:00:00:01");
		idle(3);
		// Slot 0's bit 7 turned its switch on, and slot 1 lacks bit 7, so its switch stays off.
		assertEquals("07:30", time(R.id.id_tv_timing_alarm_on_time));
		assertTrue(on(R.id.id_sb_alarm_on));
		assertEquals(0x3e, weeks(R.id.id_ws_alarm_on));
		assertEquals("22:15", time(R.id.id_tv_timing_alarm_off_time));
		assertFalse(on(R.id.id_sb_alarm_off));
		assertEquals(0x7f, weeks(R.id.id_ws_alarm_off));
		Calendar now = Calendar.getInstance();
		// clock[3] is the day sent by sendSystemTime, DAY_OF_WEEK minus 1.
		assertEquals(now.get(Calendar.DAY_OF_WEEK) - 1, light.clock[3]);
		// Compares minutes since midnight within one minute, using the widened
		// assertEquals(double, double, delta), since the minute may roll over between the send and
		// this check.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), light.clock[0] * 60 + light.clock[1], 1);

		light.disconnect();
		idle(2);
		// A new device at the same address with slot 0 now 06:05, Sunday, off, so the screen must
		// re-read rather than keep 07:30.
		light = Light.connect(context, "00:00:00:00:00:01");
		light.slots[0] = new int[]{6, 5, 0, 0x01};
		idle(3);
		assertEquals("06:05", time(R.id.id_tv_timing_alarm_on_time));
		assertFalse(on(R.id.id_sb_alarm_on));
		assertEquals(0x01, weeks(R.id.id_ws_alarm_on));
	}

	@Test
	public void setsATimeFromThePicker() {
		Light light = openWithLight("00:00:00:00:00:02");
		activity.findViewById(R.id.id_ll_time_alarm_off).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The picker opens on slot 1's stored 22:15 in 24-hour mode.
		assertEquals(22, shadowOf(picker).getHourOfDay());
		assertEquals(15, shadowOf(picker).getMinute());
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(8, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1);
		assertEquals("08:05", time(R.id.id_tv_timing_alarm_off_time));
		// Only hour and minute change: the second is 0, and the weeks byte stays 0x7f with bit 7
		// clear, matching the off switch.
		assertArrayEquals(new int[]{8, 5, 0, 0x7f}, light.slots[1]);
	}

	@Test
	public void switchesTimersOnAndOffKeepingTheirDays() {
		Light light = openWithLight("00:00:00:00:00:03");
		activity.findViewById(R.id.id_sb_alarm_on).performClick();
		activity.findViewById(R.id.id_sb_alarm_off).performClick();
		idle(1);
		// Each tap flips one switch: slot 0 loses bit 7 (0xbe becomes 0x3e) and slot 1 gains it
		// (0x7f becomes 0xff), with the days untouched.
		assertEquals(0x3e, light.slots[0][3]);
		assertEquals(0x80 | 0x7f, light.slots[1][3]);
	}

	@Test
	public void picksDaysKeepingTheOnFlag() {
		Light light = openWithLight("00:00:00:00:00:04");
		((ViewGroup) activity.findViewById(R.id.id_ws_alarm_on)).getChildAt(0).performClick();
		idle(1);
		// Checking Sunday, child 0, adds bit 0: 0x3e | 0x01 = 0x3f. Bit 7 stays set because the
		// slot was on.
		assertEquals(0x80 | 0x3f, light.slots[0][3]);
	}

	@Test
	public void hiddenOrClosedScreenSendsNothingAndShownAgainResumesPolling() {
		Light first = openWithLight("00:00:00:00:00:05");
		FragmentManager manager = activity.getSupportFragmentManager();
		Fragment fragment = manager.getFragments().get(0);
		activity.findViewById(R.id.id_ll_time_alarm_on).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		manager.beginTransaction().hide(fragment).commitNow();
		// Hiding the fragment must also dismiss the picker it opened.
		assertFalse(picker.isShowing());

		first.disconnect();
		Light second = Light.connect(context, "00:00:00:00:00:06");
		second.slots[0] = new int[]{6, 5, 0, 0x01};
		idle(3);
		BluetoothManager bluetooth = context.getSystemService(BluetoothManager.class);
		// While the screen is hidden, no GATT client is opened to the new light, so nothing is
		// read or sent.
		assertTrue(shadowOf(bluetooth.getAdapter().getRemoteDevice("00:00:00:00:00:06")).getBluetoothGatts().isEmpty());
		manager.beginTransaction().show(fragment).commitNow();
		// Shown again, the screen keeps the old value until a poll reads the new light within
		// three seconds.
		assertEquals("07:30", time(R.id.id_tv_timing_alarm_on_time));
		idle(3);
		assertEquals("06:05", time(R.id.id_tv_timing_alarm_on_time));

		manager.beginTransaction().hide(fragment).commitNow();
		// The slot changes only on the device, with no reconnection, so a light already read is
		// not read again and 06:05 stays.
		second.slots[0][0] = 9;
		manager.beginTransaction().show(fragment).commitNow();
		idle(3);
		assertEquals("06:05", time(R.id.id_tv_timing_alarm_on_time));

		// After destroy, a newly linked light must get no connection at all, which shows that
		// polling has stopped.
		controller.pause().stop().destroy();
		second.disconnect();
		Light.connect(context, "00:00:00:00:00:08");
		idle(3);
		assertTrue(shadowOf(bluetooth.getAdapter().getRemoteDevice("00:00:00:00:00:08")).getBluetoothGatts().isEmpty());
	}

	@Test
	public void anEditWithNoLightConnectedSendsNothingAndToasts() {
		open();
		idle(2);
		activity.findViewById(R.id.id_sb_alarm_on).performClick();
		idle(1);
		// A user tap with no light linked must toast.
		assertEquals(context.getString(R.string.no_light_connected), ShadowToast.getTextOfLatestToast());

		Light light = seededLight("00:00:00:00:00:07");
		idle(3);
		light.disconnect();
		idle(2);
		activity.findViewById(R.id.id_sb_alarm_off).performClick();
		idle(1);
		// Only the two user edits toasted: background reads raised none, both while no light was
		// linked and after it left.
		assertEquals(2, ShadowToast.shownToastCount());
		// The edit made after the disconnect never reached the device, so slot 1's weeks byte is
		// still 0x7f.
		assertEquals(0x7f, light.slots[1][3]);
	}
}

/*
 * A runnable demo rather than an assertion test. It seeds a Light test device with two slots,
 * starts MainActivity and lets three seconds of main-looper time pass so the app can link and
 * read. It then prints both timer rows and the light's stored slots and clock, and saves a PNG of
 * the screen. NATIVE graphics mode and the fixed qualifiers make the drawing real and sized to a
 * 360 by 640 dp xhdpi screen.
 */
package com.calderio.colorful;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import light.Light;

/**
 * Starts the app against a stand-in light, as the host does: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Light light = Light.connect(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55");
		// 0x80 | 0x3e means on, Monday to Friday. The 0x7f below means every day, off.
		light.slots[0] = new int[]{7, 30, 0, 0x80 | 0x3e};
		light.slots[1] = new int[]{22, 15, 0, 0x7f};
		Activity activity = Robolectric.setupActivity(MainActivity.class);
		// Runs main-looper tasks due within three seconds of simulated time. Without this, nothing
		// the app schedules after start would run before the printout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		print(activity, R.id.id_sb_alarm_on, R.id.id_tv_timing_alarm_on_time, R.id.id_ws_alarm_on);
		print(activity, R.id.id_sb_alarm_off, R.id.id_tv_timing_alarm_off_time, R.id.id_ws_alarm_off);
		System.out.println("Light slots " + Arrays.deepToString(light.slots) + ", clock " + Arrays.toString(light.clock));

		View screen = activity.getWindow().getDecorView();
		// Ends any running state animations, so switches and boxes are drawn in their final state.
		screen.jumpDrawablesToCurrentState();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/timing-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/timing-screen.png");
	}

	private static void print(Activity activity, int switchId, int timeId, int weeksId) {
		Switch onOff = activity.findViewById(switchId);
		StringBuilder days = new StringBuilder();
		ViewGroup weeks = activity.findViewById(weeksId);
		for (int i = 0; i < weeks.getChildCount(); i++) {
			CheckBox day = (CheckBox) weeks.getChildAt(i);
			// Unchecked days print as "-", so the Monday-to-Friday slot prints a dash, five day
			// labels and a dash.
			days.append(day.isChecked() ? day.getText() : "-");
		}
		System.out.println(onOff.getText() + ": " + ((TextView) activity.findViewById(timeId)).getText()
				+ ", switch " + (onOff.isChecked() ? "on" : "off") + ", days " + days);
	}
}

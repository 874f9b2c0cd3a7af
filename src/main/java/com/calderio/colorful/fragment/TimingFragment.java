/*
 * Shows and edits two device timers, each with an hour, minute, on flag and weekday set, kept in
 * the shared TimingControl singleton and exchanged with a connected Bluetooth device through
 * BluetoothUtil. A main-looper Handler runs a chain of steps. It polls for a connected device
 * every second. For a new or not-yet-configured device it writes and reads back timer slot 0, then
 * slot 1, then sends the system time. Each read arms a timeout that onDataRead cancels when a
 * matching reply arrives, so a missing reply falls back to polling and the sequence is retried;
 * user edits are stored in TimingControl and written to the current device at once.
 */
package com.calderio.colorful.fragment;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.calderio.colorful.R;
import com.calderio.colorful.callback.BluetoothReadTimingCallback;
import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.data.TimingControl;
import com.calderio.colorful.utils.BluetoothUtil;
import com.calderio.colorful.views.SwitchButton;
import com.calderio.colorful.views.WeekSelectView;

import java.util.Locale;

public class TimingFragment extends Fragment implements WeekSelectView.WeekSelectCallback,
		View.OnClickListener,
		SwitchButton.OnSwitchListener,
        BluetoothReadTimingCallback {
	
	private static final int START_SEND_ADDRESS_CHECK = 100;
	private static final int SEND_TIMING_SETTINGS_MSG1 = 101;
	private static final int SEND_TIMING_SETTINGS_MSG2 = 102;

    /**
     * Also serves as the idle state: while currentMsg holds this value, the address check keeps
     * polling instead of stopping.
     */
    private static final int READING_TIMEOUT_MSG = 200;
    private static final int SEND_TIMING_SETTINGS_FF_MSG1 = 201;
	private static final int SEND_TIMING_SETTINGS_FF_MSG2 = 202;
	private static final int READ_TIMING_SETTINGS_MSG1 = 203;
	private static final int READ_TIMING_SETTINGS_MSG2 = 204;
	private static final int SEND_SYSTEM_TIME_MSG = 205;
	private static final int READ_SYSTEM_TIME_MSG = 206;
	
	/**
	 * Delays in milliseconds: 1000 between address polls, 200 between sequence steps, and 300 to
	 * wait for a read reply before READING_TIMEOUT_MSG fires.
	 */
	private static final long ADDRESS_CHECK_TIMEOUT_INTERVAL = 1000;
	private static final long READ_WRITE_DATA_TIMEOUT_INTERVAL = 200;
    private static final long READ_WRITE_DATA_TIMEOUT_TEST_INTERVAL = 300;
	
	private WeekSelectView weekSelectViewAlarmOn;
	private WeekSelectView weekSelectViewAlarmOff;
	private LinearLayout timeSelectAlarmOn;
	private LinearLayout timeSelectAlarmOff;
	private TextView timeSelectAlarmOnText;
	private TextView timeSelectAlarmOffText;
	private SwitchButton alarmOn;
	private SwitchButton alarmOff;
	/**
	 * Set after the first onViewCreated so view lookup and the first poll happen only once per
	 * fragment instance.
	 */
	private boolean isFindView;
	/**
	 * The step last entered; onDataRead accepts a reply only for the read step in progress, and
	 * the address check uses it to decide whether to keep polling.
	 */
	private int currentMsg = 0;
	/**
	 * Device that sequence steps and user edits are sent to; replies from any other address are
	 * ignored.
	 */
	private String currentSendAddress;
	/**
	 * Set only when the sequence reaches READ_SYSTEM_TIME_MSG; while true and the same address
	 * stays connected, polling continues without re-reading, and a new address or a disconnect
	 * clears it.
	 */
	private boolean configSuccess;
	private TimePickerDialog alarmOnTimePickerDialog;
	private TimePickerDialog alarmOffTimePickerDialog;
	
	/**
	 * Runs on the main looper, so steps, onDataRead runnables and UI callbacks all run on one
	 * thread and share the fields above without locking.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case START_SEND_ADDRESS_CHECK: {
					String s = CommonControl.getInstance().getFirstConnectedDevice();
					if (s == null || (configSuccess && s.equals(currentSendAddress))) {
                        // A check that arrives while a sequence step is current ends here without
                        // reposting, since the sequence's own READING_TIMEOUT_MSG restarts
                        // polling.
                        if (currentMsg != READING_TIMEOUT_MSG) {
                            return;
                        }
                        // A disconnect after a device was known clears configSuccess, so when that
                        // address reconnects the else branch reruns the sequence.
                        if(currentSendAddress != null && s == null) {
                        	configSuccess = false;
						}
					} else {
						// Reached for a new address, or for the same one while configSuccess is
						// false, e.g. after a read timed out; polling stops here until the
						// sequence ends in READING_TIMEOUT_MSG.
						currentSendAddress = s;
						configSuccess = false;
						handler.sendEmptyMessage(SEND_TIMING_SETTINGS_FF_MSG1);
						// Assigning after the send still works because the queued message runs
						// only after this one returns, and that step then overwrites currentMsg.
						currentMsg = START_SEND_ADDRESS_CHECK;
						return;
					}
					handler.sendEmptyMessageDelayed(START_SEND_ADDRESS_CHECK, ADDRESS_CHECK_TIMEOUT_INTERVAL);
				}
				break;
				case SEND_TIMING_SETTINGS_MSG1: {
					// Writes slot 0 from TimingControl; the flags byte puts the on flag in bit 7
					// and the weekday mask in bits 0 to 6, e.g. on with weeks 0x1F gives 0x80 |
					// 0x1F = 0x9F.
					BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress,
							TimingControl.getsInstance().getHour1(),
							TimingControl.getsInstance().getMinute1(),
							0,
							(TimingControl.getsInstance().isOn1() ? 0x80 : 0x00) | (TimingControl.getsInstance().getWeeks1() & 0x7f),
							0,
							true);
				}
				break;
				case SEND_TIMING_SETTINGS_MSG2: {
					// Same write for slot 1; the slot index 1 is what byte 6 of a slot-1 reply
					// carries.
					BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress,
							TimingControl.getsInstance().getHour2(),
							TimingControl.getsInstance().getMinute2(),
							0,
							(TimingControl.getsInstance().isOn2() ? 0x80 : 0x00) | (TimingControl.getsInstance().getWeeks2() & 0x7f),
							1,
							true);
				}
				break;
                // Entered 300 ms after a read with no matching reply, or 200 ms after the
                // system-time step; returns to idle and checks the address again after 1000 ms.
                case READING_TIMEOUT_MSG: {
                    currentMsg = READING_TIMEOUT_MSG;
                    handler.sendEmptyMessageDelayed(START_SEND_ADDRESS_CHECK, ADDRESS_CHECK_TIMEOUT_INTERVAL);
                }
                break;
                case SEND_TIMING_SETTINGS_FF_MSG1: {
                    currentMsg = SEND_TIMING_SETTINGS_FF_MSG1;
                    // Sends 255 for the first three values with zero flags to slot 0, then reads
                    // the slot back 200 ms later.
                    BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress,
                            255,
                            255,
                            255,
                            0,
                            0,
                            false);
                    handler.sendEmptyMessageDelayed(READ_TIMING_SETTINGS_MSG1, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
				case SEND_TIMING_SETTINGS_FF_MSG2: {
					currentMsg = SEND_TIMING_SETTINGS_FF_MSG2;
					BluetoothUtil.getInstance().sendTimingStatus(getContext(), currentSendAddress,
							255,
							255,
							255,
							0,
							1,
							false);
					handler.sendEmptyMessageDelayed(READ_TIMING_SETTINGS_MSG2, READ_WRITE_DATA_TIMEOUT_INTERVAL);
				}
				break;
				// Both reads share this path: request timer data and arm the 300 ms timeout that
				// onDataRead cancels on a matching reply.
				case READ_TIMING_SETTINGS_MSG1:
				case READ_TIMING_SETTINGS_MSG2: {
					currentMsg = msg.what;
					BluetoothUtil.getInstance().readTimingInformation(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_TEST_INTERVAL);
				}
                break;
                case READ_SYSTEM_TIME_MSG: {
                	// The device is marked configured here, at the end of the sequence, whatever
                	// reply arrives; the 200 ms READING_TIMEOUT_MSG then returns to idle polling.
                	configSuccess = true;
                    currentMsg = READ_SYSTEM_TIME_MSG;
                    handler.sendEmptyMessageDelayed(READING_TIMEOUT_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
                case SEND_SYSTEM_TIME_MSG: {
                    currentMsg = SEND_SYSTEM_TIME_MSG;
                    // Third stage, entered only after both slots were read; READ_SYSTEM_TIME_MSG
                    // follows after 200 ms.
                    BluetoothUtil.getInstance().sendSystemTime(getContext(), currentSendAddress, false);
                    handler.sendEmptyMessageDelayed(READ_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
                }
                break;
			}
		}
	};
	
	/**
	 * Cancels every pending step so a hidden or destroyed fragment sends nothing more to the device.
	 */
	private void removeMessages() {
		handler.removeMessages(READING_TIMEOUT_MSG);
		handler.removeMessages(SEND_TIMING_SETTINGS_FF_MSG1);
		handler.removeMessages(SEND_TIMING_SETTINGS_FF_MSG2);
		handler.removeMessages(READ_TIMING_SETTINGS_MSG1);
		handler.removeMessages(READ_TIMING_SETTINGS_MSG2);
        handler.removeMessages(SEND_SYSTEM_TIME_MSG);
        handler.removeMessages(READ_SYSTEM_TIME_MSG);

		// User-edit writes are cancelled too, so an edit queued just before hiding is not sent.
		handler.removeMessages(START_SEND_ADDRESS_CHECK);
		handler.removeMessages(SEND_TIMING_SETTINGS_MSG1);
		handler.removeMessages(SEND_TIMING_SETTINGS_MSG2);
	}

	/**
	 * Shows both timer times from TimingControl zero-padded in 24-hour form, e.g. hour 7, minute 5
	 * as 07:05.
	 */
	private void setTimeText() {
		timeSelectAlarmOnText.setText(String.format(Locale.getDefault(), "%02d:%02d",
				TimingControl.getsInstance().getHour1(),
				TimingControl.getsInstance().getMinute1()));
		timeSelectAlarmOffText.setText(String.format(Locale.getDefault(), "%02d:%02d",
				TimingControl.getsInstance().getHour2(),
				TimingControl.getsInstance().getMinute2()));
	}
	
	@Override
	public void onClick(View v) {
		// A showing picker is dismissed before the reference is replaced, so one picker per timer
		// is on screen; the new one opens at the stored time in 24-hour mode and, on set, stores
		// the time, updates the text and writes the slot.
		if (v == timeSelectAlarmOn) {
			if (alarmOnTimePickerDialog != null && alarmOnTimePickerDialog.isShowing()) {
				alarmOnTimePickerDialog.dismiss();
			}
			alarmOnTimePickerDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					TimingControl.getsInstance().setHour1(hourOfDay);
					TimingControl.getsInstance().setMinute1(minute);
					timeSelectAlarmOnText.setText(String.format(Locale.getDefault(), "%02d:%02d",
							hourOfDay,
							minute));
					handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
				}
			}, TimingControl.getsInstance().getHour1(), TimingControl.getsInstance().getMinute1(), true);
			alarmOnTimePickerDialog.show();
		} else if (v == timeSelectAlarmOff) {
			if (alarmOffTimePickerDialog != null && alarmOffTimePickerDialog.isShowing()) {
				alarmOffTimePickerDialog.dismiss();
			}
			alarmOffTimePickerDialog = new TimePickerDialog(getContext(), TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					TimingControl.getsInstance().setHour2(hourOfDay);
					TimingControl.getsInstance().setMinute2(minute);
					timeSelectAlarmOffText.setText(String.format(Locale.getDefault(), "%02d:%02d",
							hourOfDay,
							minute));
					handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
				}
			}, TimingControl.getsInstance().getHour2(), TimingControl.getsInstance().getMinute2(), true);
			alarmOffTimePickerDialog.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_timing, container, false);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Dialogs are closed, pending steps cancelled and the callback cleared, so replies no
		// longer reach onDataRead while hidden.
		if (hidden) {
			if(alarmOnTimePickerDialog != null && alarmOnTimePickerDialog.isShowing()) {
				alarmOnTimePickerDialog.dismiss();
			}
			if (alarmOffTimePickerDialog != null && alarmOffTimePickerDialog.isShowing()) {
				alarmOffTimePickerDialog.dismiss();
			}

			removeMessages();
			BluetoothUtil.getInstance().setBluetoothReadTimingCallback(null);
		} else {
			// configSuccess is left as is, so a device already configured is only polled, while a
			// changed or unconfigured one starts the sequence.
			setTimeText();

			BluetoothUtil.getInstance().setBluetoothReadTimingCallback(this);
			currentMsg = READING_TIMEOUT_MSG;
			handler.sendEmptyMessage(START_SEND_ADDRESS_CHECK);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same teardown as hiding, so no step posts to the device after destruction.
		removeMessages();
		BluetoothUtil.getInstance().setBluetoothReadTimingCallback(null);
	}

	@Override
	public void onSwitchChange(View v, boolean status) {
		// A toggle rewrites the whole slot, including its stored time and weekdays.
		if (v == alarmOn) {
			TimingControl.getsInstance().setOn1(status);
			handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
		} else if (v == alarmOff) {
			TimingControl.getsInstance().setOn2(status);
			handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
		}
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (!isFindView) {
			weekSelectViewAlarmOn = view.findViewById(R.id.id_ws_alarm_on);
			weekSelectViewAlarmOn.setWeekSelectCallback(this);
			weekSelectViewAlarmOff = view.findViewById(R.id.id_ws_alarm_off);
			weekSelectViewAlarmOff.setWeekSelectCallback(this);

			timeSelectAlarmOn = view.findViewById(R.id.id_ll_time_alarm_on);
			timeSelectAlarmOn.setOnClickListener(this);
			timeSelectAlarmOff = view.findViewById(R.id.id_ll_time_alarm_off);
			timeSelectAlarmOff.setOnClickListener(this);

			alarmOn = view.findViewById(R.id.id_sb_alarm_on);
			alarmOn.setOnSwitchListener(this);
			alarmOff = view.findViewById(R.id.id_sb_alarm_off);
			alarmOff.setOnSwitchListener(this);

			timeSelectAlarmOnText = view.findViewById(R.id.id_tv_timing_alarm_on_time);
			timeSelectAlarmOffText = view.findViewById(R.id.id_tv_timing_alarm_off_time);
			setTimeText();
			isFindView = true;

			BluetoothUtil.getInstance().setBluetoothReadTimingCallback(this);
			// Clearing configSuccess forces the full sequence for whichever device is found
			// connected first.
			configSuccess = false;
			currentMsg = READING_TIMEOUT_MSG;
			handler.sendEmptyMessage(START_SEND_ADDRESS_CHECK);
		}
	}
	
	@Override
	public void onWeekSelectChange(View v, int week) {
		// A weekday change rewrites the matching slot immediately.
		if (weekSelectViewAlarmOn == v) {
			TimingControl.getsInstance().setWeeks1(week);
			handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG1);
		} else if (weekSelectViewAlarmOff == v) {
			TimingControl.getsInstance().setWeeks2(week);
			handler.sendEmptyMessage(SEND_TIMING_SETTINGS_MSG2);
		}
	}
	
	@Override
	public void onDataRead(final String address, final byte[] data) {
		// Posting moves the reply onto the main thread, so currentMsg checks and view updates stay
		// ordered with the handler's steps.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (currentMsg == READ_TIMING_SETTINGS_MSG1) {
					if (address != null && address.equals(currentSendAddress)) {
						// Accepted only during the slot-0 read, from the current address, at least
						// 9 bytes, matching fixed bytes at positions 0, 1, 2 and 8, with slot 0 in
						// byte 6; anything else is dropped and the pending timeout leads to a
						// retry.
						if (data.length >= 9) {
							if (data[0] == 0x7e && data[1] == 0x08 && data[2] == (byte)0x82 && data[8] == (byte)0xef && data[6] == 0x0) {
								// Bytes 3, 4 and 5 hold hour, minute and second; byte 7 holds the
								// weekday mask with the on flag in bit 7.
								TimingControl.getsInstance().setHour1(data[3]);
								TimingControl.getsInstance().setMinute1(data[4]);
								TimingControl.getsInstance().setSecond1(data[5]);
								TimingControl.getsInstance().setWeeks1(data[7]);
								// The byte sign-extends: 0x9F is -97, >> 7 gives -1 and & 1 gives
								// 1, so on; 0x1F gives 0, so off.
								TimingControl.getsInstance().setOn1(((data[7] >> 7) & 0x1) == 0x1);
								if (TimingControl.getsInstance().isOn1()) {
									alarmOn.openButton();
								} else {
									alarmOn.closeButton();
								}
								weekSelectViewAlarmOn.setWeekSelectStatus(TimingControl.getsInstance().getWeeks1());
								setTimeText();

								// Cancelling the timeout keeps the idle step from firing; slot 1
								// is cleared and read 200 ms later.
								handler.removeMessages(READING_TIMEOUT_MSG);
								handler.sendEmptyMessageDelayed(SEND_TIMING_SETTINGS_FF_MSG2, READ_WRITE_DATA_TIMEOUT_INTERVAL);
								return;
							}
						}
					}
				} else if (currentMsg == READ_TIMING_SETTINGS_MSG2) {
					if (address != null && address.equals(currentSendAddress)) {
						if (data.length >= 9) {
							// Same checks as slot 0, except byte 6 must be 1.
							if (data[0] == 0x7e && data[1] == 0x08 && data[2] == (byte)0x82 && data[8] == (byte)0xef && data[6] == 0x1) {
								TimingControl.getsInstance().setHour2(data[3]);
								TimingControl.getsInstance().setMinute2(data[4]);
								TimingControl.getsInstance().setSecond2(data[5]);
								TimingControl.getsInstance().setWeeks2(data[7]);
								TimingControl.getsInstance().setOn2(((data[7] >> 7) & 0x1) == 0x1);
								if (TimingControl.getsInstance().isOn2()) {
									alarmOff.openButton();
								} else {
									alarmOff.closeButton();
								}
								weekSelectViewAlarmOff.setWeekSelectStatus(TimingControl.getsInstance().getWeeks2());
								setTimeText();

								// Slot 1 is done, so the timeout is cancelled and the system-time
								// step follows after 200 ms.
								handler.removeMessages(READING_TIMEOUT_MSG);
								handler.sendEmptyMessageDelayed(SEND_SYSTEM_TIME_MSG, READ_WRITE_DATA_TIMEOUT_INTERVAL);
								return;
							}
						}
					}
				} else if (currentMsg == READ_SYSTEM_TIME_MSG) {
                    if (address != null && address.equals(currentSendAddress)) {
                        if (data.length >= 9) {
                            if (data[0] == 0x7e && data[1] == 0x07 && data[2] == (byte)0x83 && data[7] == (byte)0xff) {
                                byte check = data[8];
                            }
                        }
                    }
                }
			}
		});
	}

}

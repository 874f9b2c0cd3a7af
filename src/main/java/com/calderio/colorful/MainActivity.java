/*
 * Starts the app by handing CommonControl the application context, then shows a TimingFragment as
 * the whole screen.
 */
package com.calderio.colorful;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.calderio.colorful.data.CommonControl;
import com.calderio.colorful.fragment.TimingFragment;

public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonControl.getInstance().setContext(getApplicationContext());
		// After a recreation the restored fragment is already present, and adding another here
		// would stack two of them.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TimingFragment()).commit();
		}
	}
}

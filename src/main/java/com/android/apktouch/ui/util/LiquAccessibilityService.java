package com.android.apktouch.ui.util;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.apktouch.Settings;
import com.android.apktouch.ui.activity.UpdateFastActivity;

/**
 * "Auto Install" in the accessibility settings: on the system installer's window events it clicks
 * the installer's buttons for the user, while a fast update runs or "Automatic install" is on.
 */
public class LiquAccessibilityService extends AccessibilityService {

	private static final String[] BUTTONS = { "Install", "Update", "Next", "Done" };

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (UpdateFastActivity.isFast || Settings.getInstance(this).isAutoInstall()) {
			click(getRootInActiveWindow());
		}
	}

	private void click(AccessibilityNodeInfo node) {
		if (node == null) {
			return;
		}
		CharSequence text = node.getText();
		for (String button : BUTTONS) {
			if (text != null && button.equalsIgnoreCase(text.toString())) {
				node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
			}
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			click(node.getChild(i));
		}
	}

	@Override
	public void onInterrupt() {
	}
}

/*
 * Base activity for showing one push message. A subclass calls the two-argument onCreate and
 * onCreateOptionsMenu with its own resources. The message's buttons become menu items keyed by the
 * hash of their id, and executeButtonAction maps a selected item back to its button.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The base of the activities that show a push message: the message comes from the intent's
 * extras, its title is shown and its buttons are offered in the options menu.
 */
public class MainActivity extends Activity {

	/**
	 * The message, or null when the intent carries no extras.
	 */
	NotificationMessage message;

	ButtonFactory getButtonFactory() {
		return new ButtonFactory();
	}

	/**
	 * Sets the layout, reads the message and shows Home as up in the action bar.
	 */
	protected void onCreate(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			message = new NotificationMessage(extras);
			setTitle(message.title);
		}
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Inflates the menu and adds an item per button of the message, its id the hash of the button id.
	 */
	public boolean onCreateOptionsMenu(Menu menu, int menuRes) {
		getMenuInflater().inflate(menuRes, menu);
		if (message != null) {
			for (SMNotificationButton button : message.notificationButtons) {
				// The hash code is the only link from a menu item back to its button. If two ids
				// have equal hashes, executeButtonAction matches the first button for both.
				menu.add(Menu.NONE, button.id.hashCode(), Menu.NONE, button.label);
			}
		}
		return true;
	}

	/**
	 * Runs the button of the message whose menu item was selected.
	 */
	void executeButtonAction(int itemId) {
		if (message == null) {
			return;
		}
		for (SMNotificationButton button : message.notificationButtons) {
			if (button.id.hashCode() == itemId) {
				getButtonFactory().onButtonClick(this, button, message);
				return;
			}
		}
	}

	/**
	 * Lets a subclass reach Activity's own onOptionsItemSelected for items that are not message
	 * buttons.
	 */
	boolean superOnOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}

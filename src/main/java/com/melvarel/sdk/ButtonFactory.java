package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.util.Hashtable;

/**
 * A class to create buttons of type {@link SMNotificationButton} for messages.
 */
class ButtonFactory {

	/**
	 * Indexes into the two-element array returned by getButtonMaxWidths. Slot 0 holds the width
	 * available to one of two side-by-side buttons, and slot 1 the width the widest label needs.
	 */
	static final int BUTTON_POSSIBLE_MAX_WIDTH = 0;
	static final int BUTTON_ACTUAL_MAX_WIDTH = 1;

	SMManager getSMManager(){
		return SMManager.getInstance();
	}

	WebServiceManager getWebServiceManager(){
		return new WebServiceManager();
	}

	DeviceManager getDeviceManager(){
		return new DeviceManager();
	}

	SMEventButtonClick getSMEventButtonClick(String buttonId, String label, String messageId, BaseMessage.LogicalType logicalType, Hashtable<String, String> messageData, Hashtable<String, String> buttonData){
		return new SMEventButtonClick(buttonId, label, messageId, logicalType, messageData, buttonData);
	}

	StyleHelper getStyleHelper(){
		return new StyleHelper();
	}

	SMLocalBroadcastManager getSmLocalBroadcastManager() {
		return new SMLocalBroadcastManager();
	}

	/**
	 * createButton
	 *
	 * Link a {@link SMNotificationButton} with a {@link android.widget.Button} with its id, label and onClickListener
	 *
	 * @param context Used for getting current context of the Activity
	 * @param layoutToBeInflated Works with the LayoutInflater, used for getting a new Button
	 * @param inflater Used to inflate the layout, which will be used as the parent for a new Button
	 * @param button SMNotificationButton that user presses
	 * @param message The current message, which provided the click event
	 * @param dialog Used only for NotificationDialog, to close the dialog when clicked, can be NULL for other cases
	 *
	 * @return Returns a Button with its id, text and onClickListener
	 */
	public Button createButton(final Context context, int layoutToBeInflated, LayoutInflater inflater, final SMNotificationButton button, final BaseMessage message, final DialogFragment dialog) {
		// With a null root, the inflated button's own layout_* attributes are not applied; only
		// the returned view is configured here.
		Button viewButton = (Button) inflater.inflate(layoutToBeInflated, null);
		// The view id is the hash of the button id string, so two buttons with equal id strings
		// get the same view id.
		viewButton.setId(button.id.hashCode());
		viewButton.setText(button.label);

		// The click is handled before the dialog is dismissed, so the event, broadcasts and action
		// all run while the dialog is still showing.
		viewButton.setOnClickListener(v -> {
			onButtonClick(context, button, message);
			if (dialog != null) {
				dialog.dismiss();
			}
		});

		return viewButton;
	}

	/**
	 * getButtonMaxWidths
	 *
	 * Calculate and return the max possible width for a button and the width needed by the longest button
	 *
	 * @param context Used to calculate the dimensions
	 * @param layoutToBeInflated The layout used for inflating a fake button to get its Paint
	 * @param inflater Used to inflate the layout, which will be used as the parent for a fake Button
	 * @param dialogWidth The width of the whole NotificationDialog
	 * @param buttons The list of buttons that are available, this method will use the longest one to get a width
	 * @param containerStyle Style used only to get container margin and padding
	 * @param buttonStyle Style used only to get button margin and padding
	 */
	public float[] getButtonMaxWidths(Context context, int layoutToBeInflated, LayoutInflater inflater, float dialogWidth, SMNotificationButton[] buttons, int containerStyle, int buttonStyle) {

		StyleHelper styleHelper = getStyleHelper();

		// This button is never attached to a view. It is inflated only so labels are measured with
		// the same Paint the real buttons use.
		Button fakeButton = (Button) inflater.inflate(layoutToBeInflated, null);
		Paint paint = fakeButton.getPaint();
		float[] toReturn = new float[2];

		int containerPadding = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, containerStyle, 0);
		int containerPaddingLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, containerStyle, 0);
		int containerPaddingRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, containerStyle, 0);
		int containerMargin = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, containerStyle, 0);
		int containerMarginLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, containerStyle, 0);
		int containerMarginRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, containerStyle, 0);

		int buttonPadding = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.padding, buttonStyle, 0);
		int buttonPaddingLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingLeft, buttonStyle, 0);
		int buttonPaddingRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.paddingRight, buttonStyle, 0);
		int buttonMargin = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_margin, buttonStyle, 0);
		int buttonMarginLeft = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginLeft, buttonStyle, 0);
		int buttonMarginRight = styleHelper.getDimensionInPixelFromStyle(context, android.R.attr.layout_marginRight, buttonStyle, 0);

		// Half the usable dialog width, because two buttons share a row. A nonzero uniform margin
		// or padding wins over the per-side values. Example: width 600, margin 10, paddingLeft 8
		// and paddingRight 8 give (600 - 20 - 16) / 2 = 282.
		toReturn[BUTTON_POSSIBLE_MAX_WIDTH] = (dialogWidth
				- (containerMargin > 0 ? (2 * containerMargin) : (containerMarginLeft + containerMarginRight))
				- (containerPadding > 0 ? (2 * containerPadding) : (containerPaddingLeft + containerPaddingRight)))/2;

		float maxButtonWidth = 0;
		for (SMNotificationButton b : buttons) {
			// A fixed 35 is added to each label's measured text width, and the widest result is
			// kept. With no buttons the width stays 0 before padding and margins.
			float buttonWidth = paint.measureText(b.label) + 35;
			if (buttonWidth > maxButtonWidth) {
				maxButtonWidth = buttonWidth;
			}
		}

		// Padding and margins are added once, after the loop, since all buttons share one style.
		// The same uniform-over-per-side rule applies.
		maxButtonWidth += (buttonPadding > 0 ? (2 * buttonPadding) : (buttonPaddingLeft + buttonPaddingRight))
				+ (buttonMargin > 0 ? (2 * buttonMargin) : (buttonMarginLeft + buttonMarginRight));

		toReturn[BUTTON_ACTUAL_MAX_WIDTH] = maxButtonWidth;

		return toReturn;
	}

	/**
	 * onButtonClick
	 *
	 * Handles the onClickEvent for a {@link SMNotificationButton}
	 *
	 * @param context Used for getting current context of the Activity
	 * @param button SMNotificationButton that user presses
	 * @param message The current message, which provided the click event
	 */
	public void onButtonClick(Context context, SMNotificationButton button, BaseMessage message){
		WebServiceManager webServiceManager = getWebServiceManager();
		DeviceManager deviceManager = getDeviceManager();
		// A "#" id skips only the platform event; the broadcast, live data and action below still
		// run for it.
		if (!button.id.equals("#")) {
			SMEventButtonClick clickEvent = getSMEventButtonClick(button.id, button.label, message.id, message.logicalType, message.data, button.data);
			webServiceManager.sendEvent(context, clickEvent);
		}

		// This broadcast and the live data post happen for every button, before its action is
		// performed.
		Intent intent = new Intent("SMEventButtonClicked");
		intent.putExtra("SMDataButton", button);
		SMLog.i("SM_SDK", "Sending broadcast " + "SMEventButtonClicked");
		getSmLocalBroadcastManager().sendBroadcast(context, intent);
		// postValue delivers on the main thread; if several values are posted before it runs,
		// observers see only the last.
		getSMManager().getObserverManager().getClickedButtonLiveData().postValue(button);

		switch (button.action) {
			case phone:
				deviceManager.executePhoneCall(context, button.value);
				break;
			case sms:
				deviceManager.openSMS(context, button.value);
				break;
			case mail:
				deviceManager.openEmail(context, button.value);
				break;
			case deeplink:
			// Deep links and URLs are handled the same way.
			case url:
				deviceManager.openBrowser(context, button.value);
				break;
			case externalApp:
				deviceManager.openApp(context, button.value);
				break;
			case broadcastEvent:
				// The button value is used as the intent action and is also posted to the event
				// live data.
				Intent broadcastIntent = new Intent(button.value);
				SMLog.i("SM_SDK", "Sending broadcast " + button.value);
				getSmLocalBroadcastManager().sendBroadcast(context, broadcastIntent);
				getSMManager().getObserverManager().getEventLiveData().postValue(button.value);
				break;
			case rateApp:
				// A null or empty value falls back to this app's own package name.
				final String value = (button.value == null || button.value.equals("")) ? context.getPackageName() : button.value;
				deviceManager.openStore(context, value);
				break;
			case passbook:
				deviceManager.openPassbook(context, button.value);
				break;
			default:
				break;
		}
	}
}

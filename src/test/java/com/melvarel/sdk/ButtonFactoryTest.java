/*
 * Tests ButtonFactory under Robolectric. The tests check the click event posted to the
 * PlatformTestCase platform, the local broadcasts and live data, and the activity each action type
 * starts. A button id of # sends no event, which lets the action tests leave the platform out.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ButtonFactoryTest extends PlatformTestCase {

    /**
     * Every button carries the campaign data, so the click event's buttonData can be checked.
     */
    static SMNotificationButton button(String id, SMNotificationButton.ActionType action, String value) {
        SMNotificationButton button = new SMNotificationButton();
        button.id = id;
        button.label = "Label " + id;
        button.action = action;
        button.value = value;
        button.data = new Hashtable<>();
        button.data.put("campaign", "winter");
        return button;
    }

    static NotificationMessage message() {
        // An empty Bundle carries no extras, so the message has no title or buttons. The id is set
        // afterwards for the event checks.
        NotificationMessage message = new NotificationMessage(new android.os.Bundle());
        message.id = "message-1";
        return message;
    }

    List<Intent> broadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        // The receivers stay registered for the whole test, and the list fills as broadcasts are
        // delivered.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void clickOnCreatedButtonSendsEventBroadcastsAndOpensUrl() throws Exception {
        List<Intent> clicked = broadcasts("SMEventButtonClicked");
        SMNotificationButton button = button("b1", SMNotificationButton.ActionType.url, "https://example.org/offer");
        // A mock, so the test only checks that the click dismisses it.
        DialogFragment dialog = mock(DialogFragment.class);

        Button view = new ButtonFactory().createButton(app, R.layout.sm_iac_link, LayoutInflater.from(app), button, message(), dialog);
        // The view id is the hash of the button id, the same key the activity's menu uses.
        assertEquals("b1".hashCode(), view.getId());
        assertEquals("Label b1", view.getText().toString());
        view.performClick();
        // Called before checking platform.events because the event is posted from the executor
        // thread.
        settle();

        verify(dialog).dismiss();
        assertEquals(1, platform.events.size());
        assertEquals("click", event(0).get("type"));
        assertEquals("b1", event(0).get("buttonId"));
        assertEquals("message-1", event(0).get("messageId"));
        // The logical type is written to the JSON as the enum's name.
        assertEquals("push", event(0).get("logicalType"));
        assertEquals("winter", ((java.util.Map<?, ?>) event(0).get("buttonData")).get("campaign"));
        assertEquals(1, clicked.size());
        assertEquals("b1", ((SMNotificationButton) clicked.get(0).getSerializableExtra("SMDataButton")).id);
        assertEquals("b1", SMManager.getInstance().getObserverManager().getClickedButtonLiveData().getValue().id);
        Intent started = startedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/offer", started.getDataString());
        // FLAG_ACTIVITY_NEW_TASK comes from DeviceManager.startActivity, since the test context is
        // the application.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hashIdSendsNoEventButRunsTheAction() throws Exception {
        // An id of # skips the platform, yet the phone action still starts the dialer.
        new ButtonFactory().onButtonClick(app, button("#", SMNotificationButton.ActionType.phone, "+33100000000"), message());
        settle();

        assertTrue(platform.events.isEmpty());
        assertEquals("tel:+33100000000", startedActivity().getDataString());
    }

    @Test
    public void eachActionStartsItsActivity() {
        ButtonFactory factory = new ButtonFactory();
        String[][] cases = {
                {"sms", "+33100000000", Intent.ACTION_SENDTO, "smsto:+33100000000"},
                {"mail", "someone@example.org", Intent.ACTION_SENDTO, "mailto:someone@example.org"},
                {"deeplink", "app://offer/1", Intent.ACTION_VIEW, "app://offer/1"},
                {"passbook", "https://example.org/pass.pkpass", Intent.ACTION_VIEW, "https://example.org/pass.pkpass"},
                {"rateApp", "com.example.other", Intent.ACTION_VIEW, "market://details?id=com.example.other"},
                // An empty value rates this app itself.
                {"rateApp", "", Intent.ACTION_VIEW, "market://details?id=" + app.getPackageName()},
        };
        // startedActivity is read right after each click, so each case checks the activity its own
        // click started.
        for (String[] c : cases) {
            factory.onButtonClick(app, button("#", SMNotificationButton.ActionType.valueOf(c[0]), c[1]), message());
            Intent started = startedActivity();
            // The action name is used as the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], started.getAction());
            assertEquals(c[0], c[3], started.getDataString());
        }
    }

    @Test
    public void broadcastEventSendsItsOwnBroadcastAndPostsTheValue() {
        List<Intent> events = broadcasts("com.example.app.OFFER");
        new ButtonFactory().onButtonClick(app, button("#", SMNotificationButton.ActionType.broadcastEvent, "com.example.app.OFFER"), message());
        // Idling the main looper delivers the local broadcast. Nothing is posted to the platform
        // here, so settle is not needed.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        assertEquals("com.example.app.OFFER", SMManager.getInstance().getObserverManager().getEventLiveData().getValue());
    }

    @Test
    public void requestSignedWithAnotherKeyIsRefused() throws Exception {
        // With a different signing key the platform refuses the request, so no event is recorded.
        settings.privateKey = "another-key";
        SMNotificationButton button = button("b1", SMNotificationButton.ActionType.url, "https://example.org");
        new ButtonFactory().onButtonClick(app, button, message());
        settle();

        assertTrue(platform.events.isEmpty());
        // The live data is still set, whatever happens to the request.
        assertSame(button, SMManager.getInstance().getObserverManager().getClickedButtonLiveData().getValue());
    }
}

/*
 * Tests the push side of the SDK under Robolectric against PlatformStub. push() builds the extras
 * a push message carries, with data, buttons and markers as JSON strings, and the tests feed them
 * to SMMapActivity, SMNotificationButtonActionReceiver and NotificationMessage. The map tests give
 * the activity a Mockito GoogleMap and check markers, zoom controls, the location permission
 * request and the location layer. The receiver tests check that the notification is cancelled and
 * which events reach the server. The last test encrypts fields with encrypt() and checks that
 * NotificationMessage decrypts them.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActionBar;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends PlatformTestCase {

    /**
     * The order in which the activity is expected to request the permissions, coarse first.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    static Bundle push() {
        Bundle extras = new Bundle();
        extras.putString("id", "m-1");
        extras.putString("title", "Our shops");
        extras.putString("body", "Come and see");
        extras.putString("data", "{\"campaign\":\"winter\"}");
        extras.putString("buttons", "[{\"id\":\"b1\",\"label\":\"Call us\",\"action\":\"phone\",\"value\":\"+33100000000\"},"
                + "{\"id\":\"b2\",\"label\":\"Our site\",\"action\":\"url\",\"value\":\"https://example.org\",\"data\":{\"k\":\"v\"}}]");
        extras.putString("markers", "[{\"latitude\":48.85,\"longitude\":2.35,\"title\":\"Paris\",\"description\":\"Rivoli\"},"
                + "{\"latitude\":45.76,\"longitude\":4.83,\"title\":\"Lyon\",\"description\":\"Bellecour\"}]");
        return extras;
    }

    SMMapActivity mapActivity() {
        // The push extras become the starting intent's extras, and setup() takes the activity
        // through create, start and resume before it is returned.
        return Robolectric.buildActivity(SMMapActivity.class, new Intent(app, SMMapActivity.class).putExtras(push())).setup().get();
    }

    static GoogleMap googleMap() {
        GoogleMap map = mock(GoogleMap.class);
        // getUiSettings must return a mock too, because the activity is expected to call
        // setZoomControlsEnabled on it, and an unstubbed mock method returns null.
        when(map.getUiSettings()).thenReturn(mock(UiSettings.class));
        return map;
    }

    @Test
    public void mapShowsMessageMarkersAndAsksForLocation() {
        SMMapActivity activity = mapActivity();
        // The title comes from the message title, and the action bar shows the up arrow.
        assertEquals("Our shops", activity.getTitle().toString());
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Menu items are expected to use the hash code of the button id as their item id.
        assertEquals("Our site", menu.findItem("b2".hashCode()).getTitle().toString());
        GoogleMap map = googleMap();

        activity.onMapReady(map);

        ArgumentCaptor<MarkerOptions> markers = ArgumentCaptor.forClass(MarkerOptions.class);
        // There is one marker per entry in the markers extra, in order. The second, Lyon, carries
        // its title, its description as the snippet, and its coordinates.
        verify(map, times(2)).addMarker(markers.capture());
        assertEquals("Lyon", markers.getAllValues().get(1).getTitle());
        assertEquals("Bellecour", markers.getAllValues().get(1).getSnippet());
        assertEquals(new LatLng(45.76, 4.83), markers.getAllValues().get(1).getPosition());
        verify(map.getUiSettings()).setZoomControlsEnabled(true);
        // Without a granted permission the location layer is left untouched, and both location
        // permissions are requested instead.
        verify(map, never()).setMyLocationEnabled(anyBoolean());
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // One of the two permissions granted is enough to enable the location layer; with both
        // denied, the next result disables it.
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        verify(map).setMyLocationEnabled(true);
        activity.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        verify(map).setMyLocationEnabled(false);
    }

    @Test
    public void grantedLocationIsShownWithoutAsking() {
        // Only fine location is granted beforehand, yet the layer is enabled at once and no
        // permission is requested.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SMMapActivity activity = mapActivity();
        GoogleMap map = googleMap();

        activity.onMapReady(map);

        verify(map).setMyLocationEnabled(true);
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void menuButtonRunsItsActionAndHomeCloses() throws Exception {
        SMMapActivity activity = mapActivity();

        // The item with b2's hash code runs b2's url action: the started intent carries the URL,
        // and a click event names the button and the message.
        activity.onOptionsItemSelected(new RoboMenuItem("b2".hashCode()));
        settle();
        assertEquals("https://example.org", startedActivity().getDataString());
        assertEquals("b2", event(0).get("buttonId"));
        assertEquals("m-1", event(0).get("messageId"));

        // The home item finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void receiverCancelsNotificationAndSendsOpenedAndClickEvents() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted with tag n-1, the same value as the NotificationId extra the
        // receiver gets; the receiver is expected to cancel it.
        notifications.notify("n-1", 0, new Notification.Builder(app, "push").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        app.sendBroadcast(new Intent(app, SMNotificationButtonActionReceiver.class).putExtras(push()).putExtra("NotificationId", "n-1").putExtra("buttonId", "b2"));
        // The broadcast is delivered only when the main looper runs, and settle then waits for the
        // event requests it queued.
        shadowOf(Looper.getMainLooper()).idle();
        settle();

        // The notification is gone and exactly two events reached the server. The first is opened,
        // with the push logical type and the data extra parsed into an object; the second is the
        // click, with the button's id and label.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(2, platform.events.size());
        assertEquals("opened", event(0).get("type"));
        assertEquals("push", event(0).get("logicalType"));
        assertEquals("winter", ((java.util.Map<?, ?>) event(0).get("messageData")).get("campaign"));
        assertEquals("click", event(1).get("type"));
        assertEquals("b2", event(1).get("buttonId"));
        assertEquals("Our site", event(1).get("buttonLabel"));
    }

    @Test
    public void receiverSendsNoClickForAnUnknownButton() throws Exception {
        // Called directly with a button id that is not in the buttons extra: the opened event is
        // still sent, but no click follows.
        new SMNotificationButtonActionReceiver().onReceive(app, new Intent().putExtras(push()).putExtra("NotificationId", "n-1").putExtra("buttonId", "b9"));
        settle();

        assertEquals(1, platform.events.size());
        assertEquals("opened", event(0).get("type"));
    }

    static String encrypt(String key, byte[] iv, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is the SHA-256 of the ASCII key text, so it is 32 bytes long. The cipher
        // text is returned as standard Base64.
        byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.US_ASCII));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void encryptedPushIsDecryptedAndPlainOnePassesUnchanged() throws Exception {
        // Set after SMManager.start in setUp; the test expects NotificationMessage to use this
        // key.
        settings.encryptionKey = "push-secret";
        // A 16-byte IV, the AES block size that CBC needs; it travels Base64-encoded in the iv
        // extra.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Bundle extras = new Bundle();
        extras.putString("id", "m-2");
        extras.putString("iv", Base64.getEncoder().encodeToString(iv));
        // Only title, body and buttons are encrypted; id stays plain and comes back unchanged.
        for (String key : new String[] {"title", "body", "buttons"}) {
            extras.putString(key, encrypt("push-secret", iv, push().getString(key)));
        }

        NotificationMessage message = new NotificationMessage(extras);
        assertEquals("m-2", message.id);
        assertEquals("Our shops", message.title);
        assertEquals("Come and see", message.body);
        assertEquals("Call us", message.notificationButtons[0].label);

        // A message without an iv extra is read as plain text, markers included.
        NotificationMessage plain = new NotificationMessage(push());
        assertEquals("Our shops", plain.title);
        assertEquals(2, plain.markers.length);
    }
}

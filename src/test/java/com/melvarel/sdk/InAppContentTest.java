/*
 * Runs the in-app content part of the SDK against the local PlatformStub server. Each test writes
 * a JSON array of contents with serve(), shows a content fragment in a Robolectric activity, and
 * lets settle() finish the fetch and the main-thread work. It then checks the views, the events
 * the server received and the intents that links started. content() and link() build the JSON,
 * show() and list() put a fragment on screen and lay out its list, and destroyActivities() tears
 * the activities down after each test. The remaining tests call InAppContentManager and
 * SMInAppContent directly to check fetch timing, selection, merging, parsing and serialization.
 */
package com.melvarel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InAppContentTest extends PlatformTestCase {

    /**
     * Format filled by link(): the id fills both the id field and the end of the URL value, so the
     * URL of link l1 ends in /l1, as the click assertions expect.
     */
    static final String LINK = "{\"id\":\"%s\",\"label\":\"%s\",\"action\":\"url\",\"value\":\"https://example.org/%s\"}";

    /**
     * Concatenates a content object with no escaping, so body, category and links must hold no
     * double quote or backslash. The title is always "Title " plus the id and display-mode is
     * always 1; tests that need another mode or extra fields edit the string with replace(). links
     * goes between the brackets as given, so the caller joins several link() results with commas.
     */
    static String content(String id, String type, String category, String body, String links) {
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"body\":\"" + body + "\",\"type\":\"" + type
                + "\",\"category\":\"" + category + "\",\"display-mode\":1,\"links\":[" + links + "]}";
    }

    static String link(String id, String label) {
        return String.format(LINK, id, label, id);
    }

    final List<ActivityController<FragmentActivity>> shown = new ArrayList<>();

    @After
    public void destroyActivities() {
        for (ActivityController<FragmentActivity> controller : shown) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * setup() takes the activity through create, start and resume, and commitNow adds the fragment
     * synchronously so its view exists on return. settle() then lets the fragment's fetch finish
     * and runs what it posted to the main thread. The activity is returned so a test can add more
     * fragments to it.
     */
    FragmentActivity show(Fragment fragment) throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        shown.add(controller);
        FragmentActivity activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return activity;
    }

    /**
     * Measures and lays out the list at exactly 320 by 4000 pixels so that its children exist to
     * count and inspect. The height leaves room for every card these tests serve, so getChildCount
     * matches the number of contents shown. Tests call it again after a refresh to lay out the new
     * items.
     */
    static RecyclerView list(Fragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.sm_inappcontent_recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        return list;
    }

    @Test
    public void htmlFragmentShowsCardsOfItsCategoryAndRunsLinks() throws Exception {
        // Five contents are served. Three are html in news, with zero, one and two links; the
        // third's second label repeats a phrase six times to make it long. One html content is in
        // another category and one url content is in news, and the news html fragment must leave
        // both out.
        serve("[" + content("h1", "html", "news", "<b>Bold</b> news", "")
                + "," + content("h2", "html", "news", "One link", link("l1", "Read"))
                + "," + content("h3", "html", "news", "Two links", link("l2", "Yes") + "," + link("l3", "Read the whole story ".repeat(6)))
                + "," + content("o1", "html", "other", "Other", "") + "," + content("u1", "url", "news", "https://example.org", "") + "]");
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("news");
        show(fragment);
        RecyclerView list = list(fragment);

        // Only the three html news contents become cards, in the order served.
        assertEquals(3, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("Title h1", ((TextView) first.findViewById(R.id.sm_iac_html_title)).getText().toString());
        // The body's HTML tags are rendered, not shown as text.
        assertEquals("Bold news", ((TextView) first.findViewById(R.id.sm_iac_html_body)).getText().toString());
        // With no links the first button is hidden. One link shows the first button and hides the
        // second, and two links show both.
        assertEquals(View.GONE, first.findViewById(R.id.sm_iac_html_first_button).getVisibility());
        View second = list.getChildAt(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.sm_iac_html_first_button).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.sm_iac_html_second_button).getVisibility());
        View third = list.getChildAt(2);
        assertEquals(View.VISIBLE, third.findViewById(R.id.sm_iac_html_second_button).getVisibility());
        // The long second label makes the buttons stack vertically; in twoShortLinksSitSideBySide,
        // short labels give a horizontal row instead.
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) third.findViewById(R.id.sm_iac_html_button_container)).getOrientation());
        // settle only waits for requests queued before it, so it runs again here before the
        // display events are read.
        settle();
        // One event per card shown, in card order, each carrying the inAppContent logical type.
        assertEquals(Arrays.asList("h1", "h2", "h3"), Arrays.asList(event(0).get("messageId"), event(1).get("messageId"), event(2).get("messageId")));
        assertEquals("inAppContent", event(0).get("logicalType"));

        ((Button) second.findViewById(R.id.sm_iac_html_first_button)).performClick();
        // The click arrives as the fourth event, carrying the link's id, and the link's url action
        // starts an activity whose data is the link value.
        settle();
        assertEquals("l1", event(3).get("buttonId"));
        assertEquals("https://example.org/l1", startedActivity().getDataString());

        // The two-link holder bound again to the one-link and to the link-less content.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(third);
        // Binding position 1 must reset the first label and hide the second button this holder
        // showed before. Binding position 0 must then hide the first button too, so a reused
        // holder keeps nothing of its last content.
        list.getAdapter().onBindViewHolder(holder, 1);
        assertEquals("Read", ((Button) third.findViewById(R.id.sm_iac_html_first_button)).getText().toString());
        assertEquals(View.GONE, third.findViewById(R.id.sm_iac_html_second_button).getVisibility());
        list.getAdapter().onBindViewHolder(holder, 0);
        assertEquals(View.GONE, third.findViewById(R.id.sm_iac_html_first_button).getVisibility());
    }

    @Test
    public void twoShortLinksSitSideBySide() throws Exception {
        serve("[" + content("h1", "html", "news", "Two links", link("l1", "Yes") + "," + link("l2", "No")) + "]");
        // Passes a count of 1 as the second argument; the one content served has two short labels.
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("news", 1);
        show(fragment);
        RecyclerView list = list(fragment);

        // The short labels Yes and No fit side by side, so the container is horizontal.
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) list.getChildAt(0).findViewById(R.id.sm_iac_html_button_container)).getOrientation());
    }

    @Test
    public void newInstanceRefusesNullCategoryAndZeroCount() {
        // newInstance returns null instead of a fragment when the category is null or the count is
        // 0.
        assertNull(SMInAppContentHtmlFragment.newInstance(null));
        assertNull(SMInAppContentHtmlFragment.newInstance("news", 0));
        assertNull(SMInAppContentImageFragment.newInstance(null));
        assertNull(SMInAppContentUrlFragment.newInstance(null));
    }

    @Test
    public void imageFragmentShowsDownloadedImageAndTapRunsFirstLink() throws Exception {
        // The PNG is written into the temporary folder, which PlatformStub serves as plain files,
        // so the body URL built from platform.url() points at it.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", folder.getRoot().toPath().resolve("offer.png").toFile());
        // A download value of 1 sets toBeDownloaded, as payloadIsParsedWithItsAlternatives shows,
        // so the image is fetched rather than shown by URL.
        serve("[" + content("i1", "image", "home", platform.url() + "/offer.png", link("l1", "Go")).replace("}", ",\"download\":1}") + "]");
        // The first fragment fetches the content; the next one is created with it.
        show(SMInAppContentImageFragment.newInstance("home"));
        SMInAppContentImageFragment fragment = SMInAppContentImageFragment.newInstance("home");
        show(fragment);

        // The second fragment shows the downloaded bitmap, 4 pixels wide as written, and keeps the
        // web view hidden.
        ImageView imageView = fragment.getView().findViewById(R.id.sm_inappcontent_image_view);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        assertEquals(4, ((android.graphics.drawable.BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.sm_inappcontent_web_view).getVisibility());
        // An ACTION_UP touch on the image counts as a tap: the last event received is the click on
        // the first link, and that link's URL is opened.
        long now = SystemClock.uptimeMillis();
        fragment.onTouch(imageView, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        settle();
        assertEquals("l1", event(platform.events.size() - 1).get("buttonId"));
        assertEquals("https://example.org/l1", startedActivity().getDataString());

        // A refresh with another image shows it in the image view.
        ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "png", folder.getRoot().toPath().resolve("new.png").toFile());
        // Serves another image under the same id i1, with no links this time.
        serve("[" + content("i1", "image", "home", platform.url() + "/new.png", "").replace("}", ",\"download\":1}") + "]");
        // Moving the last fetch 61 seconds back passes the minutely delay set in PlatformTestCase,
        // so the next fragment fetches again.
        new InAppContentManager().setLastFetch(app, System.currentTimeMillis() - 61000);
        show(SMInAppContentImageFragment.newInstance("home"));
        // The image view of the second fragment, still shown, now holds the new bitmap 6 pixels
        // wide, so a later fetch refreshes fragments already on screen.
        assertEquals(6, ((android.graphics.drawable.BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void imageThatCannotBeHadShowsItsUrlInTheWebView() throws Exception {
        // missing.png is never written, so PlatformStub answers 404 and the image cannot be
        // downloaded.
        serve("[" + content("i1", "image", "home", platform.url() + "/missing.png", "").replace("}", ",\"download\":1}") + "]");
        SMInAppContentImageFragment fragment = SMInAppContentImageFragment.newInstance("home");
        show(fragment);

        SMWebView webView = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        // The fragment instead loads HTML data into the web view, and that data contains the image
        // URL.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(platform.url() + "/missing.png"));
    }

    @Test
    public void urlFragmentLoadsTheUrlWithJavaScript() throws Exception {
        serve("[" + content("u1", "url", "home", "https://example.org/page", "") + "]");
        // As in the image test, this fragment only triggers the fetch, and the second one is built
        // from the stored content.
        show(SMInAppContentUrlFragment.newInstance("home"));
        SMInAppContentUrlFragment fragment = SMInAppContentUrlFragment.newInstance("home");
        show(fragment);

        SMWebView webView = fragment.getView().findViewById(R.id.sm_inappcontent_web_view);
        // The url content's body is loaded as the page itself, with JavaScript enabled.
        assertEquals("https://example.org/page", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void shownFragmentRefreshesWhenAFetchIsDueAgain() throws Exception {
        // Starts with one content. It then serves a changed h1 and a new h2, which the shown
        // fragment must pick up only once a fetch is due.
        serve("[" + content("h1", "html", "news", "Old", "") + "]");
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("news");
        FragmentActivity activity = show(fragment);
        serve("[" + content("h1", "html", "news", "New", "") + "," + content("h2", "html", "news", "Added", "") + "]");

        // Within the minute, a new fragment fetches nothing.
        activity.getSupportFragmentManager().beginTransaction().add(SMInAppContentUrlFragment.newInstance("news"), "a").commitNow();
        settle();
        // Still the single card served first.
        assertEquals(1, list(fragment).getChildCount());

        // A minute later, the next one does.
        new InAppContentManager().setLastFetch(app, System.currentTimeMillis() - 61000);
        activity.getSupportFragmentManager().beginTransaction().add(SMInAppContentUrlFragment.newInstance("news"), "b").commitNow();
        settle();
        RecyclerView list = list(fragment);
        // Two cards now, the first with the new body for id h1, so the shown html fragment was
        // refreshed by a fetch another fragment made.
        assertEquals(2, list.getChildCount());
        assertEquals("New", ((TextView) list.getChildAt(0).findViewById(R.id.sm_iac_html_body)).getText().toString());
    }

    @Test
    public void refreshTypeNoneFetchesNothing() throws Exception {
        // Set on the settings object after start in setUp; the test expects no fetch, so the
        // fragment ends with no content.
        settings.inAppRefreshType = SMInAppRefreshType.None;
        serve("[" + content("h1", "html", "news", "Body", "") + "]");
        SMInAppContentHtmlFragment fragment = SMInAppContentHtmlFragment.newInstance("news");
        show(fragment);

        assertFalse(fragment.hasContent());
    }

    @Test
    public void fetchIsDueOnlyWhenTheDelayIsStrictlyPassed() {
        // getTime is overridden so the current time is fixed at 4600000 ms and the delay boundary
        // can be tested to the millisecond.
        InAppContentManager manager = new InAppContentManager() {
            @Override
            long getTime() {
                return 4600000;
            }
        };
        // With no last fetch stored, the result is NO_LAST_FETCH.
        assertEquals(manager.NO_LAST_FETCH, manager.isItTimeToGetNewData(app, SMInAppRefreshType.Hourly));
        manager.setLastFetch(app, 1000000);
        // 4600000 − 1000000 = 3600000 ms, exactly the hourly delay. That is not strictly passed,
        // so the result is FETCH_NOT_NEEDED.
        assertEquals(manager.FETCH_NOT_NEEDED, manager.isItTimeToGetNewData(app, SMInAppRefreshType.Hourly));
        manager.setLastFetch(app, 999999);
        // 4600000 − 999999 = 3600001 ms, one more than the delay, so a fetch is due and the result
        // is the last fetch time itself.
        assertEquals(999999, manager.isItTimeToGetNewData(app, SMInAppRefreshType.Hourly));
    }

    @Test
    public void selectionKeepsOrderAndCountAndLeavesOutExpiredAndSeenOnce() {
        // The five contents cover each case. expired has an expiration long past. seenEarlier uses
        // display_mode once and is already seen. seenNow has display-mode 0 and is marked seen
        // only after the merge. later expires far ahead, and image has another type.
        SMInAppContent expired = new SMInAppContent(content("e", "html", "news", "", "").replace("}", ",\"expiration\":\"2001-01-01T00:00:00Z\"}"));
        SMInAppContent seenEarlier = new SMInAppContent(content("s", "html", "news", "", "").replace("\"display-mode\":1", "\"display_mode\":\"once\""));
        seenEarlier.seen = true;
        SMInAppContent seenNow = new SMInAppContent(content("n", "html", "news", "", "").replace("\"display-mode\":1", "\"display-mode\":0"));
        SMInAppContent later = new SMInAppContent(content("l", "html", "news", "", "").replace("}", ",\"expiration\":\"2999-01-01T00:00:00Z\"}"));
        SMInAppContent image = new SMInAppContent(content("i", "image", "news", "", ""));
        InAppContentManager.merge(app, new ArrayList<>(Arrays.asList(expired, seenEarlier, seenNow, later, image)));
        InAppContentManager.setSeen(app, seenNow);

        // Within this session seenNow is still returned, followed by later, in merge order. A
        // count of -1 returns all matches and a count of 1 returns only the first.
        assertEquals(Arrays.asList(seenNow, later), InAppContentManager.getContents(app, SMContentType.Html, "news", -1));
        assertEquals(Arrays.asList(seenNow), InAppContentManager.getContents(app, SMContentType.Html, "news", 1));
        // Read again from storage, as in a new session, the one seen now counts as seen before.
        InAppContentManager.stored = null;
        // Only later remains, since expired, seen and non-html contents are all left out.
        assertEquals(Arrays.asList(later), InAppContentManager.getContents(app, SMContentType.Html, "news", -1));
    }

    @Test
    public void mergeReplacesContentsOfTheSameIdAndKeepsTheOthers() {
        InAppContentManager.merge(app, new ArrayList<>(Arrays.asList(new SMInAppContent(content("a", "html", "c", "A1", "")), new SMInAppContent(content("b", "html", "c", "B1", "")))));
        // The second merge brings a new version of a and a new c.
        InAppContentManager.merge(app, new ArrayList<>(Arrays.asList(new SMInAppContent(content("a", "html", "c", "A2", "")), new SMInAppContent(content("c", "html", "c", "C1", "")))));

        ArrayList<SMInAppContent> contents = InAppContentManager.getContents(app, SMContentType.Html, "c", -1);
        // A2 takes a's place, B1 is kept, and C1 is added after them.
        assertEquals(Arrays.asList("A2", "B1", "C1"), Arrays.asList(contents.get(0).body, contents.get(1).body, contents.get(2).body));
    }

    @Test
    public void payloadIsParsedWithItsAlternatives() {
        // The payload is wrapped in an sm object, with both display-mode spellings, links under
        // lnks and a download value of 2.
        SMInAppContent content = new SMInAppContent("{\"sm\":{\"id\":\"p1\",\"title\":\"T\",\"body\":\"B\",\"type\":\"url\",\"category\":\"c\","
                + "\"creation\":1700000000000,\"expiration\":\"2026-12-31T23:59:59Z\",\"display-mode\":\"always\",\"display_mode\":\"once\","
                + "\"data\":{\"k\":\"v\"},\"lnks\":[" + link("x", "X") + "],\"download\":2}}");

        assertEquals("p1", content.getId());
        assertEquals(SMContentType.Url, content.getType());
        assertEquals(1700000000000L, content.getCreationDate());
        // The expiration string is parsed to epoch milliseconds.
        assertEquals(1798761599000L, content.getExpirationDate());
        // With display-mode always and display_mode once both present, the mode is UntilReplaced.
        assertEquals(SMInAppContent.DisplayMode.UntilReplaced, content.getDisplayMode());
        assertEquals("v", content.data.get("k"));
        assertEquals("x", content.getLinks()[0].id);
        assertEquals(SMNotificationButton.ActionType.url, content.getLinks()[0].action);
        // A download value of 2 does not mark the content for download; the 1 below does.
        assertFalse(content.toBeDownloaded);
        assertEquals(BaseMessage.LogicalType.inAppContent, content.logicalType);
        // A creation value that is not a number gives 0.
        assertEquals(0, new SMInAppContent("{\"id\":\"d\",\"creation\":\"yesterday\"}").getCreationDate());
        SMInAppContent seconds = new SMInAppContent("{\"id\":\"s\",\"creation\":1700000000,\"expiration\":1800000000,\"download\":1}");
        // A numeric expiration is returned as given: 1800000000 comes back unscaled.
        assertEquals(1800000000L, seconds.getExpirationDate());
        assertTrue(seconds.toBeDownloaded);
    }

    @Test
    public void storedContentComesBackWithItsImage() throws Exception {
        SMInAppContent content = new SMInAppContent(content("i1", "image", "home", "https://example.org/i.png", link("l", "L")).replace("}", ",\"download\":1}"));
        // An image is set by hand, as a download would set it, to check that it is written and
        // read back.
        content.image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        SMInAppContent noImage = new SMInAppContent(content("i2", "image", "home", "", ""));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both objects go through one stream. Reading the second checks that the first left the
        // stream in step and that a content without an image restores a null image.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(content);
            out.writeObject(noImage);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            SMInAppContent restored = (SMInAppContent) in.readObject();
            assertEquals("i1", restored.getId());
            assertEquals("Title i1", restored.getTitle());
            assertEquals("l", restored.getLinks()[0].id);
            assertTrue(restored.toBeDownloaded);
            assertNotNull(restored.getImage());
            assertEquals(4, restored.getImage().getWidth());
            assertNull(((SMInAppContent) in.readObject()).getImage());
        }
    }
}

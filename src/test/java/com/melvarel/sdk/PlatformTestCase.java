/*
 * Base of the Robolectric tests. Before each test it writes an empty contents.json into a
 * temporary folder, starts a PlatformStub serving it, and starts the SDK with that server's URL
 * and the key the server checks; after each test it stops the server. Subclasses change what is
 * served with serve(), wait with settle(), and read events and started intents.
 */
package com.melvarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import stubs.PlatformStub;

/**
 * Starts the platform stand-in on a free port, serving contents.json of a temporary folder, and
 * the SDK with its URL and key, as an app does.
 */
abstract class PlatformTestCase {

    static final String KEY = "the-platform-key";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    PlatformStub platform;
    SMSettings settings = new SMSettings();

    @Before
    public void startPlatform() throws Exception {
        serve("[]");
        // Port 0 lets the system pick a free port, and url() reports the one picked.
        platform = new PlatformStub(KEY, folder.getRoot().toPath().resolve("contents.json"), 0);
        settings.url = platform.url();
        settings.clientId = "com.example.app";
        settings.privateKey = KEY;
        settings.inAppRefreshType = SMInAppRefreshType.Minutely;
        SMManager.getInstance().start(settings);
        // Clears the static cache so contents from an earlier test are not seen.
        InAppContentManager.stored = null;
    }

    @After
    public void stopPlatform() {
        platform.stop();
    }

    Path serve(String contentsJson) throws Exception {
        return Files.write(folder.getRoot().toPath().resolve("contents.json"), contentsJson.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Waits for the requests made so far, then runs on the main thread what they posted to it.
     */
    void settle() throws Exception {
        // Relies on the executor running tasks one at a time in order, so the empty task ends only
        // after every request queued before it.
        WebServiceManager.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Map<?, ?> event(int index) {
        return new Gson().fromJson(platform.events.get(index), Map.class);
    }

    Intent startedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }
}

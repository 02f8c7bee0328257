/*
 * Keeps the in-app contents in a process-wide list that is read lazily from shared preferences and
 * rewritten in full after each change. fetch works on the WebServiceManager executor: it asks for
 * the contents, downloads their images, merges them, records the fetch time and broadcasts them.
 * Fragments read the list through getContents and mark views through setSeen. The static
 * synchronized methods share one class lock, so the background merge and the main-thread reads
 * never interleave.
 */
package com.melvarel.sdk;

import android.content.Context;
import android.util.Base64;

import org.json.JSONArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * The manager of the in-app contents: it fetches them from the platform, keeps them and tells the
 * shown fragments of new ones.
 */
class InAppContentManager extends InAppManager {

    /**
     * The action of the broadcast of new contents, which carries them under {@link #CONTENTS}.
     */
    static final String NEW_CONTENTS = "SMInAppContentsReceived";
    static final String CONTENTS = "InAppContents";

    /**
     * The stored contents, read once a process: whether a content was first seen in the current
     * session is kept only here.
     */
    static ArrayList<SMInAppContent> stored;

    InAppContentManager() {
        super("InAppContent");
    }

    DownloadTask getDownloadTask() {
        return new DownloadTask();
    }

    /**
     * Asks the platform, off the main thread, for the contents new since the last fetch, when the
     * settings' refresh type makes a fetch due. The images to be downloaded are fetched, the
     * contents merged by id and stored, and a {@link #NEW_CONTENTS} broadcast sent.
     *
     * @param context Used for the storage and the broadcast
     */
    void fetch(final Context context) {
        SMSettings settings = getSMManager().getSettings();
        // The returned value serves two purposes: it is the since argument of the request, and
        // when it equals FETCH_NOT_NEEDED it means the fetch is skipped. When settings are null, a
        // null refresh type is passed.
        final long since = isItTimeToGetNewData(context, settings == null ? null : settings.inAppRefreshType);
        if (since == FETCH_NOT_NEEDED) {
            return;
        }
        WebServiceManager.executor.execute(() -> {
            // Taken before the request, so the recorded fetch time is never later than the moment
            // the platform was asked.
            long fetchTime = getTime();
            String answer = getWebServiceManager().getInAppContents(since);
            // A null answer means the request failed or the SDK is not started. Nothing is merged,
            // and the last fetch time stays as it was.
            if (answer == null) {
                return;
            }
            ArrayList<SMInAppContent> received = new ArrayList<>();
            try {
                JSONArray payloads = new JSONArray(answer);
                for (int i = 0; i < payloads.length(); i++) {
                    SMInAppContent content = new SMInAppContent(payloads.getJSONObject(i).toString());
                    // The image is downloaded synchronously on this thread from content.body, so
                    // it is already set when the content is stored and broadcast.
                    if (content.toBeDownloaded) {
                        content.image = getDownloadTask().executeDownload(content.body);
                    }
                    received.add(content);
                }
            } catch (Exception e) {
                // A single unreadable payload drops the whole answer, and the fetch time is not
                // recorded.
                SMLog.e("SM_SDK", "Cannot read the in-app contents", e);
                return;
            }
            merge(context, received);
            setLastFetch(context, fetchTime);
            // The broadcast carries only the contents of this answer, not the merged list.
            sendBroadcast(context, NEW_CONTENTS, CONTENTS, received);
        });
    }

    /**
     * A received content replaces the stored one with the same id; the others are added at the end.
     */
    static synchronized void merge(Context context, ArrayList<SMInAppContent> received) {
        ArrayList<SMInAppContent> contents = getStored(context);
        for (SMInAppContent content : received) {
            // indexOf uses SMInAppContent.equals to find the entry to replace. Replacing in place
            // keeps the stored order, which getContents follows.
            int index = contents.indexOf(content);
            if (index >= 0) {
                contents.set(index, content);
            } else {
                contents.add(content);
            }
        }
        store(context);
    }

    /**
     * The stored contents of a type and category, in stored order, at most count of them (-1: all),
     * leaving out the expired ones and the OnlyOnce ones seen in an earlier session.
     */
    static synchronized ArrayList<SMInAppContent> getContents(Context context, SMContentType type, String category, int count) {
        ArrayList<SMInAppContent> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (SMInAppContent content : getStored(context)) {
            // The size is checked before each content. So count 0 returns an empty list at once,
            // -1 never equals a size and returns every match, and 2 stops after the second match.
            if (result.size() == count) {
                break;
            }
            boolean expired = content.expiration != 0 && content.expiration < now;
            // A content first seen in this process stays listed for the rest of the process, even
            // when its display mode is OnlyOnce.
            boolean seenBefore = content.displayMode == SMInAppContent.DisplayMode.OnlyOnce && content.seen && !content.firstSeenInCurrentSession;
            if (content.type == type && category.equals(content.category) && !expired && !seenBefore) {
                result.add(content);
            }
        }
        return result;
    }

    /**
     * Marks the content seen, and first seen in this session when it was not seen before.
     */
    static synchronized void setSeen(Context context, SMInAppContent content) {
        // A content that was already seen keeps its flags, and repeated views do not rewrite the
        // storage.
        if (!content.seen) {
            content.seen = true;
            content.firstSeenInCurrentSession = true;
            store(context);
        }
    }

    private static synchronized ArrayList<SMInAppContent> getStored(Context context) {
        // stored is set to an empty list before reading. An absent or unreadable value therefore
        // leaves it empty, and the next store writes that empty list over the old value.
        if (stored == null) {
            stored = new ArrayList<>();
            String text = new StorageManager().read(context, CONTENTS);
            if (!text.isEmpty()) {
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
                    stored = (ArrayList<SMInAppContent>) in.readObject();
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "Cannot read the stored in-app contents", e);
                }
            }
        }
        return stored;
    }

    private static synchronized void store(Context context) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(getStored(context));
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot store the in-app contents", e);
            return;
        }
        new StorageManager().write(context, CONTENTS, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
    }
}

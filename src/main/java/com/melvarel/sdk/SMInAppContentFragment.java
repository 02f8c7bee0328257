/*
 * Base fragment listing stored in-app contents filtered by the type, category and count kept in
 * its arguments. onCreate loads the contents, listens for the new-contents broadcast and starts a
 * fetch. Each broadcast reloads from the store and, when a view exists, asks the subclass to
 * redraw it. Subclasses build the view from contents and call sendOpenEvent when a content is
 * shown.
 */
package com.melvarel.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * The SMInAppContentFragment class is the base of the Fragments displaying In-App Content of a
 * type and a category.
 * <p>
 * Creating it asks the platform for new contents; when they arrive, the shown contents are
 * reloaded and refreshed.
 * </p>
 */
public abstract class SMInAppContentFragment extends Fragment {

    private static final String TYPE = "type";
    private static final String CATEGORY = "category";
    private static final String COUNT = "count";

    /**
     * The contents shown, as selected by {@link InAppContentManager#getContents}.
     */
    ArrayList<SMInAppContent> contents = new ArrayList<>();
    private ButtonFactory buttonFactory;

    private final BroadcastReceiver newContentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads through getContents instead of using the broadcast's list, so the type,
            // category, count and seen filters still apply.
            loadContents();
            // getView is null before onCreateView and after the view is destroyed. The contents
            // are still updated, ready for the next view.
            if (getView() != null) {
                executeRefresh(getView());
            }
        }
    };

    InAppContentManager getInAppContentManager() {
        return new InAppContentManager();
    }

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager();
    }

    /**
     * Keeps the type, category and count in the fragment's arguments.
     */
    static void initialiseFragment(SMInAppContentFragment fragment, SMContentType type, String category, int count) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(TYPE, type);
        arguments.putString(CATEGORY, category);
        arguments.putInt(COUNT, count);
        fragment.setArguments(arguments);
    }

    /**
     * @return The fragment's view, showing {@link #contents}
     */
    abstract View getInitialisedView(LayoutInflater inflater, ViewGroup container);

    /**
     * Shows {@link #contents} again in the fragment's view.
     */
    abstract void executeRefresh(View view);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before registering the receiver and fetching, so the first view already shows the
        // stored contents.
        loadContents();
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(newContentsReceiver, new IntentFilter(InAppContentManager.NEW_CONTENTS));
        // The application context is passed because the fetch continues on the executor thread
        // after the fragment may be gone.
        getInAppContentManager().fetch(requireContext().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getInitialisedView(inflater, container);
    }

    @Override
    public void onDestroy() {
        // Unregistered in onDestroy to match the registration in onCreate.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(newContentsReceiver);
        super.onDestroy();
    }

    void loadContents() {
        // requireArguments throws when the fragment was not set up through initialiseFragment.
        Bundle arguments = requireArguments();
        contents = InAppContentManager.getContents(requireContext(), (SMContentType) arguments.getSerializable(TYPE), arguments.getString(CATEGORY), arguments.getInt(COUNT));
    }

    boolean hasContent() {
        return !contents.isEmpty();
    }

    ButtonFactory getButtonFactory() {
        // Created once and reused for the fragment's lifetime.
        if (buttonFactory == null) {
            buttonFactory = new ButtonFactory();
        }
        return buttonFactory;
    }

    /**
     * Sends the content's open event and marks it seen.
     */
    void sendOpenEvent(SMInAppContent content) {
        getWebServiceManager().sendEvent(requireContext(), new SMEventPushOpened(content.id, content.logicalType, content.data));
        // setSeen runs after the event. Only the first showing sets firstSeenInCurrentSession,
        // which keeps an OnlyOnce content listed until the process ends.
        InAppContentManager.setSeen(requireContext(), content);
    }
}

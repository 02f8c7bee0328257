/*
 * Holds one shared instance with the app's settings and observer manager. Other SDK classes read
 * the settings through getInstance and treat null as not started.
 */
package com.melvarel.sdk;

/**
 * The entry point of the SDK: an app starts it once with its {@link SMSettings}.
 */
public class SMManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SMManager instance = new SMManager();

    private final SMObserverManager observerManager = new SMObserverManager();
    private SMSettings settings;

    public static SMManager getInstance() {
        return instance;
    }

    /**
     * Keeps the settings that the SDK's requests and messages use.
     */
    public void start(SMSettings settings) {
        this.settings = settings;
    }

    /**
     * @return The settings given to {@link #start(SMSettings)}, or null before it
     */
    public SMSettings getSettings() {
        return settings;
    }

    public SMObserverManager getObserverManager() {
        return observerManager;
    }
}

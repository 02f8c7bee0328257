package com.melvarel.sdk;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Abstract base class for the managers of InApp data.
 * It keeps track of the last fetch time for its InApp type and sends the related broadcasts.
 */
abstract class InAppManager {

    /**
     * Sentinel results of isItTimeToGetNewData; any other return value is the timestamp of the
     * last fetch.
     */
    @SuppressWarnings("WeakerAccess")
    final long NO_LAST_FETCH = 0;
    @SuppressWarnings("WeakerAccess")
    final long FETCH_NOT_NEEDED = -1;

    private final String inAppType;
    private final String LAST_FETCH = "LastFetch";

    private WebServiceManager webServiceManager;

    public InAppManager(String inAppType){
        this.inAppType = inAppType;
    }

    SMManager getSMManager(){
        return SMManager.getInstance();
    }

    WebServiceManager getWebServiceManager(){
        if(webServiceManager == null){
            webServiceManager = new WebServiceManager();
        }
        return webServiceManager;
    }

    StorageManager getStorageManager(){
        return new StorageManager();
    }

    long getTime(){
        return System.currentTimeMillis();
    }

    Intent getIntent(String action){
        return new Intent(action);
    }

    SMLocalBroadcastManager getSmLocalBroadcastManager(){
        return new SMLocalBroadcastManager();
    }

    /**
     * Check the last time we asked the platform for new InApp data and return whether or not it was
     * already done for the current refresh setting.
     *
     * @param context Used for reading the last fetch time from the storage
     * @param refreshType {@link SMInAppRefreshType} chosen by developer to get InApp
     * @return {@link #NO_LAST_FETCH} if no fetch was ever done, the timestamp of the last fetch if a new
     * fetch is needed, {@link #FETCH_NOT_NEEDED} otherwise
     * @see StorageManager#read(Context, String)
     */
    long isItTimeToGetNewData(Context context, SMInAppRefreshType refreshType) {
        // A null refresh type is treated like None.
        if(refreshType == null || refreshType == SMInAppRefreshType.None){
            return FETCH_NOT_NEEDED;
        }

        long minimumDelay;
        switch (refreshType) {
            case Minutely:
                //60 * 1000
                minimumDelay = 60000;
                break;
            case Hourly:
                //60 * 60 * 1000
                minimumDelay = 3600000;
                break;
            case Daily:
                //24 * 60 * 60 * 1000
                minimumDelay = 86400000;
                break;
            // Unknown types get a zero delay, so any elapsed time makes a fetch due.
            default:
                minimumDelay = 0;
        }

        String storedLastFetch = getStorageManager().read(context, inAppType + LAST_FETCH);
        // An empty stored value means no fetch was recorded, and a non-numeric one makes parseLong
        // throw. A stored 0 cannot be told apart from never fetched.
        long lastFetch = "".equals(storedLastFetch) ? NO_LAST_FETCH : Long.parseLong(storedLastFetch);

        if(lastFetch == NO_LAST_FETCH){
            //It'll be the first fetch ever
            return NO_LAST_FETCH;
        }

        // The comparison below is strict. Example: Hourly, lastFetch 1,000,000 and now 4,600,000
        // differ by exactly 3,600,000, so no fetch; one millisecond later lastFetch is returned.
        long currentTime = getTime();

        //If the currentTime is further than lastFetch + minimum duration (as defined by the current refreshType)
        if (currentTime - lastFetch > minimumDelay) {
            return lastFetch;
        }

        //No fetch needed
        return FETCH_NOT_NEEDED;
    }

    /**
     * Save the LastFetch {@link Long}
     *
     * @param context Used for saving the last fetch time in the storage
     * @param lastFetch {@link Long} timestamp of the last fetch
     * @see StorageManager#write(Context, String, String)
     */
    void setLastFetch(Context context, long lastFetch){
        // The key is the InApp type plus "LastFetch", so each type keeps its own timestamp.
        getStorageManager().write(context, inAppType + LAST_FETCH, String.valueOf(lastFetch));
    }

    void sendBroadcast(Context c, String intentAction, String dataName, Serializable data){
        Intent intent = getIntent(intentAction);
        intent.putExtra(dataName, data);
        SMLog.i("SM_SDK", "Sending broadcast " + intentAction);
        getSmLocalBroadcastManager().sendBroadcast(c, intent);
    }
}

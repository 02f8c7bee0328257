package com.melvarel.sdk;

/**
 * The settings that an app gives to {@link SMManager#start(SMSettings)}.
 */
public class SMSettings {

    /**
     * The platform's base URL, such as https://platform.example/api
     */
    public String url;
    /**
     * The app's client id, the audience of the signed requests
     */
    public String clientId;
    /**
     * The key that signs the requests
     */
    public String privateKey;
    /**
     * The key of the encrypted push messages
     */
    public String encryptionKey;
    /**
     * How often the in-app contents are asked of the platform
     */
    public SMInAppRefreshType inAppRefreshType = SMInAppRefreshType.None;
}

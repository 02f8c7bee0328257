package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class CryptographyHelper {

    private Cipher cipher;

    long getCurrentTimeInMillis(){
        return System.currentTimeMillis();
    }

    /**
     * A SHA-256 digest is always 32 bytes, which gives the 256-bit AES key used by aes256Init.
     */
    byte[] getSha256Hash(String source) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        // ONLY ASCII
        return messageDigest.digest(source.getBytes("US-ASCII"));
    }

    /**
     * Init the AES decryption.
     *
     * @param key The encryption key, hashed with SHA-256 to build the AES key.
     * @param iv  The Base64 encoded initialization vector.
     * @throws Exception
     */
    void aes256Init(String key, String iv) throws Exception {

        // A missing key or IV also clears any earlier cipher, so later decrypts return their input
        // unchanged instead of failing.
        if (key == null || key.isEmpty() || iv == null || iv.isEmpty()){
            cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
            return;
        }

        byte[] secret = getSha256Hash(key);
        SecretKeySpec keySpec = new SecretKeySpec(secret, "AES");
        // The IV must decode to 16 bytes, the AES block size, or init throws.
        IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));
        // The cipher stays in decrypt mode; doFinal resets it to this state, so one init serves
        // many decrypt calls, though not concurrent ones.
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        SMLog.i("SM_SDK", "AES decryption correctly initialized");
    }

    /**
     * Decrypt a string with the AES decryption.
     *
     * @param cipherText The Base64 encoded string to be decrypted.
     * @return The decrypted string, or the given string if the decryption was not initialized.
     * @throws Exception
     */
    String aes256Decrypt(String cipherText) throws Exception {

        if (cipher != null) {
            byte[] src = Base64.decode(cipherText, Base64.NO_WRAP);
            // A wrong key, IV or padding throws here, and the exception goes to the caller.
            byte[] decrypted = cipher.doFinal(src);
            SMLog.i("SM_SDK", "AES decryption successful!");
            return new String(decrypted, "UTF-8");
        } else {
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
            return cipherText;
        }
    }

    /**
     * Creates the encoded and signed Json Web Token
     *
     * @param accessToken The Access token used to sign the token
     * @param domain      The audience of the token
     * @param url         The url of the request
     * @param method      Method used, could be POST, GET or DELETE
     * @return The signed Json Web Token, or an empty string on failure.
     */
    String getJsonWebToken(String accessToken, String domain, String url, String method) {

        String token = "";
        //Current time in seconds
        int unixTime = (int) (getCurrentTimeInMillis() / 1000L);
        // nbf and iat are 60 seconds before now and exp 120 seconds after now, a 3-minute validity
        // window.
        int issueTime = unixTime - 60;
        int expirationTime = unixTime + 120;

        try {
            byte[] sk = accessToken.getBytes("UTF-8");
            SecretKeySpec secretKey = new SecretKeySpec(sk, "HmacSHA256");

            GsonBuilder builder = new GsonBuilder();
            builder.enableComplexMapKeySerialization();
            Gson gson = builder.create();

            HashMap<String, Object> header = new HashMap<>();
            HashMap<String, Object> data = new HashMap<>();

            header.put("alg", "HS256");
            data.put("iss", getSdkVersion());
            data.put("aud", domain);
            data.put("nbf", issueTime);
            data.put("iat", issueTime);
            data.put("exp", expirationTime);

            data.put("url", url);
            data.put("method", method);

            // URL-safe alphabet, no line breaks and no '=' padding give the base64url form that
            // JWT segments use.
            String encodedHeader = Base64.encodeToString(gson.toJson(header).getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String encodedPayload = Base64.encodeToString(gson.toJson(data).getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            token = encodedHeader + "." + encodedPayload;

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            // The signature covers the "header.payload" string exactly as encoded above.
            byte[] hash = mac.doFinal(token.getBytes("UTF-8"));
            token = token + '.' + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
            // Any failure, including a null access token, yields an empty string rather than a
            // partial token.
            token = "";
        }

        return token;
    }

    String getSdkVersion() {
        return "4.2.0";
    }
}

package com.melvarel.sdk;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Type;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * The SMInAppContent class represents an in-app content.
 *
 * @see Externalizable
 */
public class SMInAppContent extends BaseMessage implements Externalizable {

    /**
     * <p>The DisplayMode</p>
     */
    public enum DisplayMode {
        /**
         * Gson writes the first name ("0" or "1") and also accepts the word ("once" or "always")
         * when reading.
         */
        @SerializedName(value = "0", alternate = "once")
        OnlyOnce, // display only once
        @SerializedName(value = "1", alternate = "always")
        UntilReplaced // stay until it's replaced
    }

    /**
     * The stream still checks this value for Externalizable classes, so changing it makes
     * previously stored instances unreadable.
     */
    static final long serialVersionUID = 1;
    /**
     * Written first by writeExternal. readExternal reads toBeDownloaded and the image bytes only
     * when the stored version is at least 1.5.
     */
    double smVersion = 3.4;
    String category = "";
    SMContentType type;
    long creation;
    long expiration;
    DisplayMode displayMode;
    SMLink[] links = null;
    boolean seen = false;
    boolean firstSeenInCurrentSession = false;
    boolean toBeDownloaded = false;
    /**
     * Default serialization does not carry the image; writeExternal stores it as a byte array
     * through BitmapHelper instead.
     */
    transient Bitmap image = null;

    /**
     * Creates a new empty SMInAppContent
     */
    public SMInAppContent() {
    }

    /**
     * Creates a new SMInAppContent with the given JSON object
     *
     * @param payload
     * JSON string
     */
    public SMInAppContent(String payload) {
        Gson gson = new Gson();
        // Any parse error is logged and swallowed. Fields read before the failure keep their
        // values and the rest keep their defaults.
        try {
            JSONObject json = new JSONObject(payload);

            // Content may be wrapped in an "sm" object; if it is, every field below is read from
            // that object instead of the top level.
            if(!json.isNull("sm")) {
                json = json.getJSONObject("sm");
            }

            if(!json.isNull("title")) {
                title = json.getString("title");
            }

            if(!json.isNull("body")) {
                body = json.getString("body");
            }

            if(!json.isNull("id")) {
                id = json.getString("id");
            }

            if(!json.isNull("type")) {
                // The raw value's text is handed to Gson, so it goes through SMContentType's own
                // Gson mapping.
                type = gson.fromJson(json.get("type").toString(), SMContentType.class);
            }

            if(!json.isNull("category")) {
                category = json.getString("category");
            }

            if(!json.isNull("creation")) {
                Object creationObj = json.get("creation");
                // A number is taken as a ready timestamp; any other value is treated as a date
                // string and converted.
                if(creationObj instanceof Number) {
                    creation = ((Number) creationObj).longValue();
                }
                else{
                    creation = convertToTimestamp((String) creationObj);
                }
            }

            if(!json.isNull("expiration")) {
                Object expirationObj = json.get("expiration");
                if (expirationObj instanceof Number) {
                    expiration = ((Number) expirationObj).longValue();
                } else{
                    expiration = convertToTimestamp((String) expirationObj);
                }
            }

            // Both spellings are accepted; when both are present, "display-mode" wins.
            if(!json.isNull("display-mode") || !json.isNull("display_mode")) {
                String displayModeString;
                if (json.isNull("display-mode")) {
                    displayModeString = json.getString("display_mode");
                    displayMode = gson.fromJson(displayModeString, DisplayMode.class);
                } else {
                    // toString() turns a numeric value into text, so 1 becomes "1" and maps to
                    // UntilReplaced.
                    displayModeString = json.get("display-mode").toString();
                    displayMode = gson.fromJson(displayModeString, DisplayMode.class);
                }
            }

            if(!json.isNull("data")) {
                String dataString = json.getString("data");
                // An empty string leaves data unchanged; otherwise the text is parsed as a JSON
                // object of string values.
                if(!dataString.equals("")) {
                    Type hashType = new TypeToken<Hashtable<String, String>>() { }.getType();
                    data = gson.fromJson(dataString , hashType);
                }
            }

            if(!json.isNull("lnks") || !json.isNull("links")) {
                String linksJsonString;

                // When both keys are present, "links" wins over "lnks".
                if (json.isNull("links")) {
                    linksJsonString = json.getString("lnks");
                } else {
                    linksJsonString = json.getString("links");
                }

                if(!linksJsonString.equals("")) {
                    links = gson.fromJson(linksJsonString, SMLink[].class);
                }
            }

            if(!json.isNull("download")){
                int download = json.getInt("download");
                // Only the value 1 sets the flag; any other number clears it.
                toBeDownloaded = download == 1;
            }

            // Set last, so it stays unset whenever parsing failed part way.
            logicalType = BaseMessage.LogicalType.inAppContent;
        } catch (Exception e) {
            SMLog.e("SM_SDK",e.getMessage(), e);
        }
    }

    BitmapHelper getBitmapHelper(){
        return new BitmapHelper();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SMInAppContent message = (SMInAppContent) o;

        // Equality and hash use only the id, so two contents with the same id are equal whatever
        // their other fields hold.
        return id.equals(message.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must match writeExternal exactly. New fields go after the existing ones,
        // with smVersion raised and the read guarded by that version.
        double version  = (Double)in.readObject();
        title           = (String)in.readObject();
        body            = (String)in.readObject();
        id              = (String)in.readObject();
        type            = (SMContentType)in.readObject();
        category        = (String)in.readObject();
        creation        = (Long)in.readObject();
        expiration      = (Long)in.readObject();
        logicalType     = (LogicalType) in.readObject();
        displayMode     = (DisplayMode) in.readObject();
        seen            = (Boolean)in.readObject();
        data            = (Hashtable<String, String>)in.readObject();
        links           = (SMLink[])in.readObject();
        if(version >= 1.5){
            toBeDownloaded  = (Boolean)in.readObject();
            // writeExternal always writes the image bytes after the flag, null when there is no image.
            byte[] bitmapByteArray = (byte[])in.readObject();
            if(bitmapByteArray != null) {
                image = getBitmapHelper().getBitmapFromByteArray(bitmapByteArray);
            }
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(smVersion);
        out.writeObject(title);
        out.writeObject(body);
        out.writeObject(id);
        out.writeObject(type);
        out.writeObject(category);
        out.writeObject(creation);
        out.writeObject(expiration);
        out.writeObject(logicalType);
        out.writeObject(displayMode);
        out.writeObject(seen);
        out.writeObject(data);
        out.writeObject(links);
        out.writeObject(toBeDownloaded);
        // firstSeenInCurrentSession is not written, so it is false after a round trip.
        byte[] bitmapByteArray = getBitmapHelper().getByteArrayFromBitmap(image);
        out.writeObject(bitmapByteArray);
    }

    /**
     * <p>
     * Returns the id.
     * </p>
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * <p>
     * Returns the title.
     * </p>
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * <p>
     * Returns the body.
     * </p>
     *
     * @return the body
     */
    public String getBody() {
        return body;
    }

    /**
     * <p>
     * Returns the links.
     * </p>
     *
     * @return the links
     */
    public SMLink[] getLinks() {
        return links;
    }

    /**
     * <p>
     * Returns the type.
     * </p>
     *
     * @return the type
     */
    public SMContentType getType() {
        return type;
    }

    /**
     * <p>
     * Returns the category.
     * </p>
     *
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * <p>
     * Returns the DisplayMode.
     * </p>
     *
     * @return the DisplayMode
     */
    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    /**
     * <p>
     * Returns the creation date.
     * </p>
     *
     * @return the creation date
     */
    public long getCreationDate() {
        return creation;
    }

    /**
     * <p>
     * Returns the expiration date.
     * </p>
     *
     * @return the expiration date
     */
    public long getExpirationDate() {
        return expiration;
    }

    /**
     * <p>
     * Checks if the In-App Content has been seen.
     * </p>
     *
     * @return {@code true} if the In-App Content has been seen,
     * {@code false}     otherwise
     */
    public boolean hasBeenSeen() {
        return seen;
    }

    /**
     * <p>
     * Checks if the In-App Content has been first seen in current session.
     * </p>
     *
     * @return {@code true} if the In-App Content has been first seen in current session,
     * {@code false}     otherwise
     */
    public boolean hasBeenFirstSeenInCurrentSession() {
        return firstSeenInCurrentSession;
    }

    /**
     * <p>
     * Returns The linked image
     * </p>
     *
     * @return the image
     */
    public Bitmap getImage() {
        return image;
    }
}

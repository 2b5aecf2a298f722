/*
 * Reads an HMS message from the Bundle it was built with. Each getter looks up one key, so a
 * missing key gives null, or 0 for numbers. getDataOfMap parses the JSON string under "data" anew
 * on each call, and getNotification wraps the Bundle nested under "notification".
 */
package com.huawei.hms.push;

import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for HMS Core's RemoteMessage (HMS is served by no registry here): a message as HMS
 * delivers it, read from its Bundle. The data is a JSON object of strings under "data"; the
 * notification part, if any, is a Bundle under "notification".
 */
public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getCollapseKey() {
        return bundle.getString("collapse_key");
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        return bundle.getString("message_id");
    }

    public String getMessageType() {
        return bundle.getString("message_type");
    }

    public int getOriginalUrgency() {
        return bundle.getInt("original_urgency");
    }

    public int getUrgency() {
        return bundle.getInt("urgency");
    }

    public long getSentTime() {
        return bundle.getLong("sent_time");
    }

    public String getTo() {
        return bundle.getString("to");
    }

    public int getTtl() {
        return bundle.getInt("ttl");
    }

    public String getToken() {
        return bundle.getString("token");
    }

    /** The data's entries; empty when there is none or it is not a JSON object. */
    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<String, String>();
        String data = bundle.getString("data");
        if (data != null) {
            try {
                JSONObject object = new JSONObject(data);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, object.getString(key));
                }
            } catch (JSONException e) {
                map.clear();
            }
        }
        return map;
    }

    /** The notification part; null for a data-only message. */
    public Notification getNotification() {
        Bundle notification = bundle.getBundle("notification");
        return notification == null ? null : new Notification(notification);
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        private Uri uri(String key) {
            String value = bundle.getString(key);
            return value == null ? null : Uri.parse(value);
        }

        public String getTitle() {
            return bundle.getString("title");
        }

        public String getTitleLocalizationKey() {
            return bundle.getString("title_localization_key");
        }

        public String[] getTitleLocalizationArgs() {
            return bundle.getStringArray("title_localization_args");
        }

        public String getBody() {
            return bundle.getString("body");
        }

        public String getBodyLocalizationKey() {
            return bundle.getString("body_localization_key");
        }

        public String[] getBodyLocalizationArgs() {
            return bundle.getStringArray("body_localization_args");
        }

        public String getChannelId() {
            return bundle.getString("channel_id");
        }

        public String getClickAction() {
            return bundle.getString("click_action");
        }

        public String getColor() {
            return bundle.getString("color");
        }

        public String getIcon() {
            return bundle.getString("icon");
        }

        public Uri getImageUrl() {
            return uri("image_url");
        }

        public Uri getLink() {
            return uri("link");
        }

        public String getSound() {
            return bundle.getString("sound");
        }

        public String getTag() {
            return bundle.getString("tag");
        }

        public int getBadgeNumber() {
            return bundle.getInt("badge_number");
        }

        public int getImportance() {
            return bundle.getInt("importance");
        }

        public String getIntentUri() {
            return bundle.getString("intent_uri");
        }

        public int[] getLightSettings() {
            return bundle.getIntArray("light_settings");
        }

        public int getNotifyId() {
            return bundle.getInt("notify_id");
        }

        public String getTicker() {
            return bundle.getString("ticker");
        }

        public long[] getVibrateConfig() {
            return bundle.getLongArray("vibrate_config");
        }

        public int getVisibility() {
            return bundle.getInt("visibility");
        }

        public long getWhen() {
            return bundle.getLong("when");
        }
    }
}

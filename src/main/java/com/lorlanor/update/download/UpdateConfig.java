/*
 * Holds the settings for one update download: source URL, notification title and description,
 * allowed network types, roaming, media scanning and Downloads-UI visibility. It also holds the
 * context used to reach system services. The Builder creates the instance up front and its setters
 * write straight into it. build() therefore returns that same object, and further Builder calls
 * would still change it.
 */
package com.lorlanor.update.download;

import android.content.Context;

public class UpdateConfig {

    private String url;
    private Context context;
    private String title;
    private String description;
    private boolean allowRoaming;
    private boolean scanMedia;
    /**
     * Defaults to true and has no setter, just as allowRoaming keeps its default of false.
     */
    private boolean visibleInDownloads = true;
    /**
     * -1 has every bit set, so every network-type flag is included unless setNetworkTypes is
     * called.
     */
    private int networkTypes = -1;

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isAllowedOverRoaming() {
        return allowRoaming;
    }

    public boolean isScanMedia() {
        return scanMedia;
    }

    public boolean isVisibleInDownloads() {
        return visibleInDownloads;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Private, so instances come only from the Builder.
     */
    private UpdateConfig(Context context) {
        this.context = context;
    }

    public void setUrl(String mUrl) {
        this.url = mUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getNetworkTypes() {
        return networkTypes;
    }

    public static class Builder {
        UpdateConfig config;

        public Builder(Context context) {
            // The application context is stored so the config does not keep an Activity alive.
            config = new UpdateConfig(context.getApplicationContext());
        }

        public Builder setDescription(String des) {
            config.setDescription(des);
            return this;
        }

        public Builder setUrl(String url) {
            config.setUrl(url);
            return this;
        }

        public Builder setTitle(String title) {
            config.setTitle(title);
            return this;
        }

        public Builder setScanMedia(boolean scanMedia) {
            // scanMedia and networkTypes have no setters on UpdateConfig, so the nested Builder
            // writes the private fields directly.
            config.scanMedia = scanMedia;
            return this;
        }

        public Builder setNetworkTypes(int networkTypes) {
            config.networkTypes = networkTypes;
            return this;
        }

        public UpdateConfig build() {
            return config;
        }

    }

}

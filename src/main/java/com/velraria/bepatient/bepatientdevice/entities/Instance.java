/*
 * Holds a client instance's id, title and base URL. They are filled either by the three-argument
 * constructor or by the setters after the empty constructor, and toString lists them in that
 * order.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import androidx.annotation.NonNull;

/**
 * Class representing a client instance (platform): its code, title and base URL.
 */
public class Instance {
    private String instanceId;
    private String title;
    private String url;

    /**
     * Leaves all three fields null until the setters run.
     */
    public Instance() {
    }

    public Instance(String instanceId, String title, String url) {
        this.instanceId = instanceId;
        this.title = title;
        this.url = url;
    }

    @NonNull
    @Override
    public String toString() {
        // A field that was never set prints as null, as in Instance(abc, null, null).
        return "Instance(" + instanceId + ", " + title + ", " + url + ")";
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

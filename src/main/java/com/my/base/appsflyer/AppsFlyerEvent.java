/*
 * Fluent builder that collects an event id and string key/value pairs for
 * AppsFlyerHelper.reportEvent.
 */
package com.my.base.appsflyer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerEvent {
    String eventId;
    Map eventValues = new HashMap();

    public AppsFlyerEvent put(String key, String value) {
        // A pair with an empty key or a null value is dropped silently; a repeated key overwrites
        // the earlier value.
        if(!TextUtils.isEmpty(key) && value != null) {
            if(eventValues == null) {
                eventValues = new HashMap();
            }
            eventValues.put(key, value);
        }
        return this;
    }

    public AppsFlyerEvent eventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getEventId() {
        return eventId;
    }

    public Map getEventValues() {
        return eventValues;
    }
}

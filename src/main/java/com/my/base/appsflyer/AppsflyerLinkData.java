/*
 * Holds link parameters plus a change token. notifyDataChanged replaces the map and installs a
 * fresh Object, so the token differs by identity after every call, even when the new map equals
 * the old one.
 */
package com.my.base.appsflyer;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerLinkData {


    private Map<String,String> linkData ;
    private Object linkDataChanged;



    public AppsflyerLinkData() {
        linkData = new HashMap<String,String>();
    }

    public Map<String, String> getLinkData() {
        return linkData;
    }

    public void setLinkData(Map<String, String> linkData) {
        this.linkData = linkData;
    }

    public Object getLinkDataChanged() {
        return linkDataChanged;
    }

    public void setLinkDataChanged(Object linkDataChanged) {
        this.linkDataChanged = linkDataChanged;
    }

    public void notifyDataChanged(Map<String,String> map){
        this.linkData = map;
        setLinkDataChanged(new Object());
    }
}

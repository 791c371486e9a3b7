package com.lorbenor.master.models;

import com.lorbenor.master.backend.Finals;

/**
 * A navigation request, as written in the clone JSON or made by the code. url holds a link, a
 * video path or a layout name depending on type. settingsLink marks requests that come from the
 * settings screen, which keep the screen below them.
 */
public class Action {

    private Finals.ActionType type;
    private Finals.ActionSubType subType;
    private Finals.ScanType scanType;
    private String url;
    private boolean settingsLink;

    public Action(Finals.ActionType type) {
        this(type, null, null, null, false);
    }

    public Action(Finals.ActionType type, Finals.ActionSubType subType) {
        this(type, subType, null, null, false);
    }

    public Action(Finals.ActionType type, Finals.ActionSubType subType, Finals.ScanType scanType) {
        this(type, subType, scanType, null, false);
    }

    public Action(Finals.ActionType type, Finals.ActionSubType subType, Finals.ScanType scanType, String url, boolean settingsLink) {
        this.type = type;
        this.subType = subType;
        this.scanType = scanType;
        this.url = url;
        this.settingsLink = settingsLink;
    }

    public Finals.ActionType getType() {
        return type;
    }

    public Finals.ActionSubType getSubType() {
        return subType;
    }

    public Finals.ScanType getScanType() {
        return scanType;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSettingsLink() {
        return settingsLink;
    }
}

/*
 * Holds blacklisted model and device names as two string lists set from outside.
 */
package jp.melvoza.nowsoku.response;

import java.util.ArrayList;
import java.util.List;

/**
 * 機種・端末のブラックリスト
 */
@SuppressWarnings("unused")
public final class HaBlacklist {
    private List<String> mModels;
    private List<String> mDevices;


    public List<String> getModels() {
        // When the field is unset, each call returns a new empty list, so items added to that list
        // are not kept.
        return (mModels == null) ? new ArrayList<String>() : mModels;
    }

    public void setModels(final List<String> models) {
        mModels = models;
    }

    public List<String> getDevices() {
        return (mDevices == null) ? new ArrayList<String>() : mDevices;
    }

    public void setDevices(final List<String> devices) {
        mDevices = devices;
    }
}

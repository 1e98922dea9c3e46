/*
 * Turns a presentation's overlay JSON into plain config objects for the player: fromJSON picks the
 * given text or a built-in default, and read fills one nested object per section present. Absent
 * sections stay null and absent keys fall back to defaults. A malformed value, such as an unknown
 * enum name, a bad colour or a label without attributeName, makes fromJSON log a warning and
 * return the default configuration rather than a partly filled one.
 */
package de.ixlavan.sophia.util;

import android.graphics.Color;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player overlay shows for a presentation. Each section is null when the JSON has none.
 * <pre>
 * {"navigation": {"titleProperty": "displayname", "autoHide": true},
 *  "volume": {"autoHide": true},
 *  "controls": {"buttonSetting": "VISIBLE", "seekbarSetting": "ENABLED", "autoHide": true},
 *  "followUp": {"type": "POPUP", "autoHide": false, "autoShow": true},
 *  "labels": [{"maxLines": 2, "color": "#FFFFFF", "size": "LARGE", "attributeName": "displayname", "autoHide": true}]}
 * </pre>
 */
public class OverlayConfig {
    private static final String LOG_TAG = "OverlayConfig";

    /** Used for presentations that carry no configuration. */
    private static final String DEFAULT_CONFIG = "{\"navigation\": {\"titleProperty\": \"displayname\", \"autoHide\": true},"
            + " \"volume\": {\"autoHide\": true}, \"controls\": {\"autoHide\": true},"
            + " \"followUp\": {\"type\": \"POPUP\", \"autoShow\": true}}";

    public enum ControlsButtonSetting { VISIBLE, HIDDEN }

    public enum SeekbarSetting { ENABLED, DISABLED, HIDDEN }

    public enum FollowUpType { SIMPLE, POPUP }

    public static class NavigationConfig {
        public String titleProperty;
        public boolean autoHide;
    }

    public static class VolumeConfig {
        public boolean autoHide;
    }

    public static class ControlsConfig {
        public ControlsButtonSetting buttonSetting;
        public SeekbarSetting seekbarSetting;
        public boolean autoHide;
    }

    public static class FollowUpConfig {
        public FollowUpType type;
        public boolean autoHide;
        public boolean autoShow;
    }

    public static class OverlayLabelConfig {
        public enum Size { MINI, NORMAL, LARGE, JUMBO }

        public int maxLines;
        public int color;
        public Size size;
        public String attributeName;
        public boolean autoHide;
    }

    public NavigationConfig navigation;
    public VolumeConfig volume;
    public ControlsConfig controls;
    public FollowUpConfig followUp;
    public List<OverlayLabelConfig> labels;

    /**
     * Reads the configuration a presentation carries (its "overlayconfig" column). Null or JSON
     * that can't be read gives the default: navigation, volume, controls and a popup follow-up.
     */
    public static OverlayConfig fromJSON(String json) {
        try {
            // A null json stands for the default text, so the recursive call in the catch parses
            // DEFAULT_CONFIG; that parse has to succeed, or the recursion would not end.
            return read(new JSONObject(json != null ? json : DEFAULT_CONFIG));
        } catch (JSONException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "Unreadable overlay configuration, using the default", e);
            return fromJSON(null);
        }
    }

    private static OverlayConfig read(JSONObject json) throws JSONException {
        OverlayConfig config = new OverlayConfig();
        JSONObject section = json.optJSONObject("navigation");
        if (section != null) {
            config.navigation = new NavigationConfig();
            // A missing autoHide reads as false, here and for every other optBoolean below.
            config.navigation.titleProperty = section.optString("titleProperty", "displayname");
            config.navigation.autoHide = section.optBoolean("autoHide");
        }
        section = json.optJSONObject("volume");
        if (section != null) {
            config.volume = new VolumeConfig();
            config.volume.autoHide = section.optBoolean("autoHide");
        }
        section = json.optJSONObject("controls");
        if (section != null) {
            config.controls = new ControlsConfig();
            // valueOf needs the exact upper-case constant name: "visible" throws
            // IllegalArgumentException, and the whole config falls back to the default.
            config.controls.buttonSetting = ControlsButtonSetting.valueOf(section.optString("buttonSetting", "VISIBLE"));
            config.controls.seekbarSetting = SeekbarSetting.valueOf(section.optString("seekbarSetting", "ENABLED"));
            config.controls.autoHide = section.optBoolean("autoHide");
        }
        section = json.optJSONObject("followUp");
        if (section != null) {
            config.followUp = new FollowUpConfig();
            // Without a type, a configured follow-up is SIMPLE, whereas the default configuration
            // asks for POPUP.
            config.followUp.type = FollowUpType.valueOf(section.optString("type", "SIMPLE"));
            config.followUp.autoHide = section.optBoolean("autoHide");
            config.followUp.autoShow = section.optBoolean("autoShow");
        }
        // Labels keep the JSON order; an empty array gives an empty list, not null.
        JSONArray labels = json.optJSONArray("labels");
        if (labels != null) {
            config.labels = new ArrayList<>();
            for (int i = 0; i < labels.length(); i++) {
                // A non-object entry throws JSONException here, which also discards the whole
                // configuration.
                JSONObject item = labels.getJSONObject(i);
                OverlayLabelConfig label = new OverlayLabelConfig();
                // Label defaults are one line, white and NORMAL size.
                label.maxLines = item.optInt("maxLines", 1);
                // parseColor accepts forms like #RRGGBB or #AARRGGBB; other text throws
                // IllegalArgumentException.
                label.color = Color.parseColor(item.optString("color", "#FFFFFF"));
                label.size = OverlayLabelConfig.Size.valueOf(item.optString("size", "NORMAL"));
                // attributeName is required: a label without it throws JSONException, so one bad
                // label discards the whole configuration.
                label.attributeName = item.getString("attributeName");
                label.autoHide = item.optBoolean("autoHide");
                config.labels.add(label);
            }
        }
        return config;
    }
}

package de.ixlavan.sophia.util;

import android.graphics.Color;

import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.widget.ListItemSize;
import de.ixlavan.sophia.widget.ListItemStyle;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

/**
 * Presentation settings that model entities carry in optional columns.
 */
public final class ModelUtil {

    /** by sort order, then by id */
    public static final Comparator<SACOEntity> DEFAULT_ENTITY_COMPARATOR = (lh, rh) -> {
        final int result = Integer.compare(parseInt(lh.getAttribute("sortorder"), 0), parseInt(rh.getAttribute("sortorder"), 0));
        return result != 0 ? result : Integer.compare(lh.getId(), rh.getId());
    };

    public static final Comparator<SACOContainer> TOUR_COMPARATOR = DEFAULT_ENTITY_COMPARATOR::compare;

    private ModelUtil() {
    }

    // the default for a missing or malformed number
    private static int parseInt(String s, int defaultValue) {
        try {
            return s == null ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // the constant of that name, any case; the default for a missing or unknown one
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String s, E defaultValue) {
        try {
            return s == null ? defaultValue : Enum.valueOf(type, s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    private static StyledListAdapter.ListItemTemplate createTemplate(String size, String style) {
        StyledListAdapter.ListItemTemplate template = new StyledListAdapter.ListItemTemplate();
        template.size = parseEnum(ListItemSize.class, size, ListItemSize.NORMAL);
        template.style = parseEnum(ListItemStyle.class, style, ListItemStyle.CLASSIC);
        return template;
    }

    /**
     * @return true when the first presentation, which starts by itself, is left out of the list
     */
    public static boolean getHideFirstPresentation(SACOExhibit exhibit) {
        return "1".equals(exhibit.getAttribute("hidefirstpresentation"));
    }

    public static StyledListAdapter.ListItemTemplate getListItemTemplate(SACOEntity entity) {
        return createTemplate(entity.getAttribute("listitemsize"), entity.getAttribute("listitemstyle"));
    }

    /**
     * @param uistrings the document's UI strings
     */
    public static StyledListAdapter.ListItemTemplate createListItemTemplate(Map<String, String> uistrings) {
        return createTemplate(uistrings.get("listItemSize"), uistrings.get("listItemStyle"));
    }

    public static int getMinimumListRows(SACOEntity entity, int defaultValue) {
        return parseInt(entity.getAttribute("minimumlistrows"), defaultValue);
    }

    public static String getBannerImageIdentifier(SACOEntity entity) {
        return entity.getAttribute("bannerimageidentifier");
    }

    /**
     * @return the text colour and its shadow colour; white on black unless the entity names others
     */
    public static ColorPair getTextColors(SACOEntity entity) {
        final String text = entity.getAttribute("textcolor");
        final String shadow = entity.getAttribute("textshadowcolor");
        return new ColorPair(text == null ? Color.WHITE : Color.parseColor(text),
                shadow == null ? Color.BLACK : Color.parseColor(shadow));
    }

    public static String getLongDisplayName(SACOEntity entity) {
        return entity.getAttribute("longdisplayname");
    }

    public static String getArtistName(SACOEntity entity) {
        return entity.getAttribute("artistname");
    }
}

package com.bravimex.apps.library;

/**
 * One entry of a NativeListDialog. The icon is either a drawable resource id or an image address;
 * the extra line (a web address, a handle, a postal address) is shown in extraColor. The tag is
 * what the dialog's listener acts on.
 */
public class NativeListItem {

    final int iconResource;
    final String iconUrl;
    final String title;
    final String description;
    final String extra;
    final String extraColor;
    private final String tag;

    // The third and seventh arguments are not used by any caller and are always null.
    public NativeListItem(int iconResource, String title, String unusedA, String description, String extra, String extraColor, String unusedB, String tag) {
        this(iconResource, null, title, description, extra, extraColor, tag);
    }

    public NativeListItem(String iconUrl, String title, String unusedA, String description, String extra, String extraColor, String unusedB, String tag) {
        this(0, iconUrl, title, description, extra, extraColor, tag);
    }

    private NativeListItem(int iconResource, String iconUrl, String title, String description, String extra, String extraColor, String tag) {
        this.iconResource = iconResource;
        this.iconUrl = iconUrl;
        this.title = title;
        this.description = description;
        this.extra = extra;
        this.extraColor = extraColor;
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

}

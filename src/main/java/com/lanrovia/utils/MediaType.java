/*
 * Media kinds with lowercase labels; labelOf indexes labels by ordinal, so labels must stay in
 * enum order.
 */
package com.lanrovia.utils;

public enum MediaType {
    IMAGE,
    VIDEO,
    GIF;

    public static String[] labels = { "image", "video", "gif" };

    public static String labelOf(MediaType type) {
        return labels[type.ordinal()];
    }
}

package com.amazon.assetsync.log;

/**
 * Creates tags per class for logging
 */
public class Tag {
    private Tag() { }

    public static String create(Class type) {
        // For example, Tag.create(Tag.class) gives "[AssetSync] Tag".
        return "[AssetSync] " + type.getSimpleName();
    }
}

/*
 * Stand-in for the remote configuration client's device attributes, which no registry serves.
 * The real client filters configurations by them on the server; the stand-in only keeps them.
 */
package com.amazonaws.mobileconnectors.remoteconfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Attributes {
    private final Map<String, Object> mAttributes = new ConcurrentHashMap<>();

    public void addAttribute(String name, Object value) {
        mAttributes.put(name, value);
    }
}

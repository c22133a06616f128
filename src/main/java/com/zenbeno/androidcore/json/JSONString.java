package com.zenbeno.androidcore.json;

/**
 * <p>
 * Interface for getting a JSON string from an object. Used by the
 * JSONWriter.value method so that objects may control their own JSON
 * serialization.
 */
public interface JSONString {
    /**
     * Get a JSON string for this object.
     * 
     * @return The JSON string.
     */
    String toJSONString();
}

/*
 * Streams JSON text through a small state machine. mode holds the writer's position, mStack holds
 * the modes of the enclosing containers, and mComma says whether a separator is owed. object and
 * array push the current mode and enter a new one, while the end methods check the mode and pop
 * it. Every value and every closed container passes through beginValue and endValue, which check
 * placement, write commas and move the mode on. Nothing is buffered: each token goes straight to
 * the writer.
 */
package com.zenbeno.androidcore.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes JSON text to a writer in cascade style: object, key, value, array, endArray and
 * endObject each return this writer. A call out of sequence throws IllegalStateException.
 */
public class JSONWriter {

    /**
     * 'i' at the start, 'o' in an object awaiting a key, 'k' after a key, 'a' in an array, 'd'
     * once the text is complete.
     */
    protected char mode = 'i';

    protected Writer writer;

    /**
     * The modes to go back to when the open objects and arrays end, innermost last.
     */
    private final StringBuilder mStack = new StringBuilder();

    /**
     * Whether the current object or array already holds an entry, so the next one needs a comma.
     */
    private boolean mComma;

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    public JSONWriter object() {
        return open('o', "{");
    }

    public JSONWriter array() {
        return open('a', "[");
    }

    public JSONWriter endObject() {
        return close('o', "}");
    }

    public JSONWriter endArray() {
        return close('a', "]");
    }

    public JSONWriter key(String key) {
        if (mode != 'o') {
            throw new IllegalStateException("Misplaced key.");
        }
        // Objects get their comma here, before the key, because beginValue adds commas only inside
        // arrays.
        write((mComma ? "," : "") + JSONObject.quote(key) + ":");
        mode = 'k';
        return this;
    }

    /**
     * Writes null, a number, a boolean, a JSONString's own text, or anything else as a quoted
     * string.
     */
    public JSONWriter value(Object value) {
        String text;
        if (value == null) {
            text = "null";
        } else if (value instanceof JSONString) {
            // Written without quoting, so the returned text must already be valid JSON.
            text = ((JSONString) value).toJSONString();
        } else if (value instanceof Number) {
            try {
                // numberToString throws JSONException for NaN or infinite numbers, and it is
                // rethrown as an unchecked exception.
                text = JSONObject.numberToString((Number) value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        } else if (value instanceof Boolean) {
            text = value.toString();
        } else {
            text = JSONObject.quote(value.toString());
        }
        beginValue();
        write(text);
        endValue();
        return this;
    }

    private JSONWriter open(char newMode, String text) {
        beginValue();
        mStack.append(mode);
        write(text);
        mode = newMode;
        // A new container has no entries yet, so its first entry gets no comma.
        mComma = false;
        return this;
    }

    private JSONWriter close(char openMode, String text) {
        if (mode != openMode) {
            throw new IllegalStateException("Misplaced end.");
        }
        write(text);
        // The popped mode is the one in effect before the matching open, and endValue then
        // advances it as it would after any value.
        mode = mStack.charAt(mStack.length() - 1);
        mStack.setLength(mStack.length() - 1);
        endValue();
        return this;
    }

    private void beginValue() {
        if (mode != 'i' && mode != 'k' && mode != 'a') {
            throw new IllegalStateException("Value out of sequence.");
        }
        // No comma is written in 'k' mode, because the key already carried it.
        if (mode == 'a' && mComma) {
            write(",");
        }
    }

    /**
     * Example: object().key("a").value(1).endObject() moves through modes i, o, k, o and then d,
     * writing {"a":1}; any further value in mode 'd' fails in beginValue.
     */
    private void endValue() {
        if (mode == 'i') {
            mode = 'd';
        } else if (mode == 'k') {
            mode = 'o';
        }
        // After a close, this marks the enclosing container as holding an entry, so the next
        // sibling gets its comma.
        mComma = true;
    }

    private void write(String text) {
        try {
            writer.write(text);
        } catch (IOException e) {
            // IOException becomes unchecked so the cascade methods need no throws clause, and
            // whatever was written before the failure stays in the writer.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Tests JSONStringer, which writes JSON text through a chain of object, array, key, value and end
 * calls. It tracks nesting, so it refuses calls made out of place and returns null until every
 * container is closed.
 */
package com.zenbeno.androidcore.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONStringerTest {

    @Test
    public void buildsBalancedTextWithNestedValues() {
        JSONString own = new JSONString() {
            @Override
            public String toJSONString() {
                return "{\"own\":1}";
            }
        };
        String text = new JSONStringer().object().key("a").value(1).key("b").array().value("x\"y")
                .value(null).value(true).value(2.5).value(own).endArray().key("c").object().endObject()
                .endObject().toString();
        // The inner quote is escaped, null becomes the literal null, and the JSONString's own text
        // is inserted unquoted.
        assertEquals("{\"a\":1,\"b\":[\"x\\\"y\",null,true,2.5,{\"own\":1}],\"c\":{}}", text);
    }

    @Test
    public void unbalancedTextIsNullAndMisuseThrows() {
        // An object or array that is never closed gives null from toString instead of partial
        // text.
        assertNull(new JSONStringer().object().key("a").value(1).toString());
        assertNull(new JSONStringer().array().toString());
        try {
            // A key outside any object is refused.
            new JSONStringer().key("a");
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // Closing an array while an object is open is refused.
            new JSONStringer().object().endArray();
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            // Inside an object a key must come before a value.
            new JSONStringer().object().value(1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}

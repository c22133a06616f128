/*
 * Collects JSONWriter output in a StringWriter and returns the finished text only when the writer
 * reports it is complete.
 */
package com.zenbeno.androidcore.json;

import java.io.StringWriter;

/**
 * <p>
 * JSONStringer provides a quick and convenient way of producing JSON text. The
 * texts produced strictly conform to JSON syntax rules. No whitespace is added,
 * so the results are ready for transmission or storage. Each instance of
 * JSONStringer can produce one JSON text.
 * </p>
 * <p>
 * A JSONStringer instance provides a value method for appending values to the
 * text, and a key method for adding keys before values in objects. There are
 * array and endArray methods that make and bound array values, and object and
 * endObject methods which make and bound object values. All of these methods
 * return the JSONWriter instance, permitting cascade style. For example,
 * 
 * <pre>
 * myString = new JSONStringer().object().key(&quot;JSON&quot;).value(&quot;Hello, World!&quot;)
 * 		.endObject().toString();
 * </pre>
 * 
 * which produces the string
 * 
 * <pre>
 * {&quot;JSON&quot;:&quot;Hello, World!&quot;}
 * </pre>
 * 
 * Texts are built incrementally. To describe a JSON text, you make calls to
 * 
 * <ul>
 * <li>
 * object and endObject to make and close object values;</li>
 * <li>
 * array and endArray to make and close array values;</li>
 * <li>
 * key to make keys;</li>
 * <li>
 * value to append values, either scalar or composite values.</li>
 * </ul>
 */
public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        // The StringWriter is the writer JSONWriter appends to, and toString reads the accumulated
        // text straight from it.
        super(new StringWriter());
    }

    /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>).
     * 
     * @return The JSON text.
     */
    @Override
    public String toString() {
        // Mode 'd' is the only state that returns text; any other mode, such as an object still
        // open because endObject was not called, gives null rather than partial JSON.
        return this.mode == 'd' ? this.writer.toString() : null;
    }
}

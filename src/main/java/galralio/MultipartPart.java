/*
 * One part of a multipart body. MultipartBody.buildBody writes each entry from its header map as
 * "name: value", then a blank line, then whatever the subclass's writeBody writes.
 */
package galralio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Part of a multipart body
 * @see MultipartBody
 */
public abstract class MultipartPart {

    /**
     * A HashMap, so the order in which headers are written is unspecified, and adding the same
     * name twice keeps only the last value.
     */
    protected HashMap<String, String> headers = new HashMap<String, String>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Returns the live map rather than a copy, so callers can change the part's headers.
     */
    HashMap<String, String> getHeaders() {
        return headers;
    }

    public abstract void writeBody(ByteArrayOutputStream out)
            throws IOException;
}

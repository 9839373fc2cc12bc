package com.jalsalix.nikerf.data;

/**
 *  A key and value pair of NikeData.
 *  Key pulled out for easy use, abstract class makes it so we don't have to make a separate class
 *  for each supported type.
 */
public abstract class KeyValuePair<VT> extends NikeData {

    /**
     * The value of the object.
     */
    public VT value;

    /**
     * The Key of the object.
     */
    public String key;

    /**
     * Constructs KeyValuePair with initial key and value data.
     * @param key The initial key to use in NikeData key value pair.
     * @param value The initial value to use in NikeData key value pair.
     */
    public KeyValuePair(String key, VT value) {
        // Every subclass shares this marker, so key, not marker, tells entries apart. key itself
        // is not validated and may be null.
        super("keyvaluepair");
        this.key = key;
        this.value = value;
    }

    /**
     * Constructs KeyValuePair with initial key and value is empty.
     * @param key The initial key to use in NikeData key value pair.
     */
    public KeyValuePair(String key) {
        // A null value in the Boolean or Integer subclasses throws NullPointerException if it is
        // auto-unboxed.
        super("keyvaluepair");
        this.key = key;
        this.value = null;
    }
}

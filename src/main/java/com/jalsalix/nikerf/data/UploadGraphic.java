package com.jalsalix.nikerf.data;

/**
 * UploadGraphic data.
 */
public class UploadGraphic extends NikeData {

    /**
     * first address/offset to upload to
     */
    public short address;

    /**
     * index (buffer) value to upload for
     */
    public byte index;

    /**
     * bytes for the graphic.
     */
    public byte[] payload;

    /**
     * address is a short and index is a byte, both signed. payload stays null until assigned.
     */
    public UploadGraphic() {
        super("uploadgrphic");
    }
}

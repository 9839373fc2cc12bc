package com.jalsalix.nikerf.data;

/**
 * The abstract base class of all data objects representing data read from or written to a NikeService.
 */
abstract public class NikeData {
    /**
     * The marker to associate with this data object.
     */
    public final String marker;

    /**
     * Constructs NikeData with the specified marker.
     * @param marker The marker to associate with this data.
     */
    public NikeData(String marker) {
        // Null, empty and whitespace-only markers are rejected.
        if (marker == null || marker.trim().length() == 0) {
            throw new IllegalArgumentException("marker cannot be null or empty.");
        }

        // The original text is stored, not the trimmed text, so " fuel " keeps its spaces.
        this.marker = marker;
    }

    @Override
    public String toString() {
        // For example, Fuel prints "Fuel marker: fuel".
        return getClass().getSimpleName() + " marker: " + marker;
    }
}

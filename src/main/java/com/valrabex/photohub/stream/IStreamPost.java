package com.valrabex.photohub.stream;

/**
 * Sub classes of StreamPost must implement this and return an attractive post subtitle for each service perhaps, or keep it uniform. The
 * methods for finding information from the Stream Post will be left up to each individual implementation of this interface
 *
 */
public interface IStreamPost {
 
    /**
     * Returns the post subtitle to be displayed below the caption and above the time on each grid item
     * @return
     */
    public String getPostSubtitle();
}

/*
 * Holds a read-only description of one group of photos from a stream service: its name, photo
 * count, an extras bundle and, optionally, full-size and thumbnail cover URLs. Which constructor
 * is used decides whether the group counts as having a cover.
 */
package com.valrabex.photohub.user;

import android.os.Bundle;

public class PhotoGroupLabel {
    private int mStreamServiceId;
    private String mCoverUrl;
    private String mCoverUrlThumbnail;
    private String mPhotoGroupName;
    private int mPhotoCount;
    private Bundle mExtras;
    /**
     * Set only by the constructor: true for the six-argument form and false for the four-argument
     * form. It does not check whether the URLs passed are non-null.
     */
    private boolean hasCoverPhoto;

    public PhotoGroupLabel(int pStreamServiceId, String pCoverUrl, String pCoverUrlThumbnail, String pPhotoGroupName, int pGroupSize, Bundle pExtras) {
        mStreamServiceId = pStreamServiceId;
        mCoverUrl = pCoverUrl;
        mPhotoGroupName = pPhotoGroupName;
        mCoverUrlThumbnail = pCoverUrlThumbnail;
        mExtras = pExtras;
        mPhotoCount = pGroupSize;
        hasCoverPhoto = true;
    }

    /**
     * Builds a label with no cover, so both cover URL fields stay null; callers should check
     * hasCoverPhoto before reading them.
     */
    public PhotoGroupLabel(int pStreamServiceId, String pPhotoGroupName, int pGroupSize, Bundle pExtras) {
        mStreamServiceId = pStreamServiceId;
        mPhotoGroupName = pPhotoGroupName;
        mExtras = pExtras;
        mPhotoCount = pGroupSize;
        hasCoverPhoto = false;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public boolean hasCoverPhoto() {
        return hasCoverPhoto;
    }

    public String getCoverUrlThumbnail() {
        return mCoverUrlThumbnail;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public int getStreamServiceId() {
        return mStreamServiceId;
    }

    public String getPhotoGroupName() {
        return mPhotoGroupName;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}

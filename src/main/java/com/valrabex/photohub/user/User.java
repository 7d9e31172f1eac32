package com.valrabex.photohub.user;

import android.os.Bundle;
import android.text.TextUtils;

import com.valrabex.photohub.stream.StreamService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Basically just a data container to store information about a user.
 */
public class User {

    /**
     * Marks a User created without an ID; the no-argument constructor starts with it.
     */
    public static final long NOT_USER = -1;

    private ArrayList<StreamService> mServices;
    private HashMap<StreamService, String> mUserIDs = new HashMap<>();
    private String mDisplayPictureUrl;
    private String mName = "UserName";
    private long mUserID;

    private Bundle mExtras;

    public User() {
        mServices = new ArrayList<>();
        mUserID = NOT_USER;
    }

    public User(long pUserID) {
        mServices = new ArrayList<>();
        mUserID = pUserID;
    }

    /**
     * Copies the given list and map, so later changes to the arguments do not reach this User;
     * null arguments throw.
     */
    public User(long pUserID, ArrayList<StreamService> pServices, HashMap<StreamService, String> userIDs) {
        this.mUserIDs.putAll(userIDs);
        this.mServices = new ArrayList<>();
        this.mServices.addAll(pServices);
        mUserID = pUserID;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public void putExtras(Bundle pExtras) {
        mExtras = pExtras;
    }

    /**
     * Set the ID of the User
     * @param pUserID the ID of the User
     */
    public void setID(long pUserID) {
        mUserID = pUserID;
    }

    /**
     * Add a StreamService to the Users list of services. Duplicate
     * services are not allowed.
     * @param service the StreamService to add
     * @return whether the StreamService was added, Duplicate services are not added
     */
    public boolean addService(StreamService service) {
        if (!mServices.contains(service)) {
            mServices.add(service);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the supplied StreamService from the User's list of StreamService's
     * @param streamService the StreamService to remove
     */
    public void removeService(StreamService streamService) {
        mServices.remove(streamService);
    }

    /**
     * When no service has this id, the lookup key is null and the map returns null unless a null
     * key was stored.
     */
    public String getServiceUserID(long streamServiceId) {
        StreamService sr = null;
        for (int i = 0; i<mServices.size(); i++) {
            if (mServices.get(i).getID() == streamServiceId) {
                sr = mServices.get(i);
                break;
            }
        }
        return mUserIDs.get(sr);
    }

    public String getServiceUserID(StreamService service) {
        return mUserIDs.get(service);
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setDisplayPicture(String img) {
        mDisplayPictureUrl = img;
    }

    public String getDisplayPicUrl() {
        return mDisplayPictureUrl;
    }

    public long getUserID() {
        return mUserID;
    }

    public ArrayList<StreamService> getServices() {
        // Hands out the live list, so callers can change it without the duplicate check in
        // addService.
        return mServices;
    }

    /**
     * Only checks this user's services against the other, so a user with no services matches
     * anyone, and extra services on the other side are ignored.
     */
    public boolean isSame(User user) {
        for (int i = 0; i<mServices.size(); i++) {
            if (!user.getServices().contains(mServices.get(i))) {
                return false;
            } else if (!TextUtils.equals(mUserIDs.get(mServices.get(i)), user.getServiceUserID(mServices.get(i)))) {
                return false;
            }
        }
        return true;
    }

}

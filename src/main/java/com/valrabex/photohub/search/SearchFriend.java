/*
 * Holds one searchable friend: a user ID, a numeric service ID and a display name. The search list
 * and its click handler read these values.
 */
package com.valrabex.photohub.search;

public class SearchFriend {
   
    private String mUserID;
    private long mServiceID;
    private String mName;
    
    public SearchFriend(String pUserID, long pServiceID, String pName){
        mUserID = pUserID;
        mServiceID = pServiceID;
        mName = pName;
    }
    public String getUserID(){
        return mUserID;
    }
    public int getServiceID(){
        return Integer.parseInt(""+mServiceID);
    }
    public String getName(){
        return mName;
    }
}

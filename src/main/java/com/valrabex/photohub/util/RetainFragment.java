/*
 * Keeps two untyped objects alive across configuration changes inside a headless fragment that is
 * retained and looked up by tag. Callers get the instance through findOrCreateRetainFragment, then
 * store and read values through the setters and getters.
 */
package com.valrabex.photohub.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

/**
 * Use this to retain things through configuration changes
 */
public class RetainFragment extends Fragment {
    private static final String TAG = "RetainFragment";

    /**
     * Stored as Object, so callers must cast back to the type they stored.
     */
    private Object mObject;
    private Object mObjectTwo;

    /**
     * Generate a RetainFragment or return an existing one that already exists
     * @param fm the FragmentManager
     * @return a RetainFragment
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String pTag) {
        // The tag is the TAG prefix joined to pTag; for example, pTag "grid" becomes
        // "RetainFragmentgrid".
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(TAG+pTag);
        if (retainFragment == null) {
            Log.e("Debugging", "Need new fragment...");
            retainFragment = new RetainFragment();
            // commit is scheduled, not run at once, so a second lookup in the same pass may not
            // find this fragment and can create another one.
            fm.beginTransaction().add(retainFragment, TAG + pTag).commit();
        } else {
            Log.e("Debugging", "Fragment Found!");
        }
        return retainFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("Debugging", "RetainFragment Created");
        super.onCreate(savedInstanceState);
        // Keeps this instance, and its two fields, when the host activity is recreated.
        setRetainInstance(true);
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public void setSecondObject(Object object) {
        mObjectTwo = object;
    }

    public Object getSecondObject() {
        return mObjectTwo;
    }

    public Object getObject() {
        return mObject;
    }

}

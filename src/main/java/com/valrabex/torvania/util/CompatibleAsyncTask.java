package com.valrabex.torvania.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs its doInBackground on the executor handed to executeOnExecutor and its
 * onPostExecute on the UI thread.
 */
public abstract class CompatibleAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}

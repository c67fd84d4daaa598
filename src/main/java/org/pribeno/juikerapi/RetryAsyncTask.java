/*
 * Generic AsyncTask whose background step does nothing and returns null.
 */
package org.pribeno.juikerapi;

import android.os.AsyncTask;

public class RetryAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

    @Override
    protected C doInBackground(A... params) {
        return null;
    }
}

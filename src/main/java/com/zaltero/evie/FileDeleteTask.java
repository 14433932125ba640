package com.zaltero.evie;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. false when the file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, and callback must be non-null.
        callback.onResult(success);
    }
}

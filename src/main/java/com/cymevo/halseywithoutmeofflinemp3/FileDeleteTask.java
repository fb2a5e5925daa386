/*
 * Used by AudioCacheMap to remove the files of evicted tracks; each task instance handles one
 * path.
 */
package com.cymevo.halseywithoutmeofflinemp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used. The result is false when the file is already gone or cannot
        // be deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // The callback must not be null.
        callback.onDeleteResult(deleted);
    }
}

/*
 * Deletes the given paths on a background thread and passes the listener one flag on the main
 * thread.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener l) {
        listener = l;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File f = new File(path);
            // A path that fails to delete but no longer exists still counts as gone, and with no
            // paths the result stays true.
            deleted &= f.delete() || !f.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleteResult(deleted);
    }
}

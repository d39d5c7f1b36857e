/*
 * Downloads an EPG archive from a list of URLs, gunzips it into a temp file, parses it as XMLTV
 * and replaces all stored programs, showing each stage on one shared progress dialog. Each stage
 * passes its result to the next through a callback or an AsyncTask's onPostExecute: download,
 * onDownloaded, GunzipTask, onDecompressed, ImportTask, onImportFinished. Failures go through
 * showError or showErrorMessage, which clear the temp directory, update the dialog and call
 * listener.onError with this class. Success also clears the temp directory before onSuccess, and
 * start must run first because every outcome uses the listener.
 */
package com.lorrivel.iptv.g;

import android.app.Activity;
import android.os.AsyncTask;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.helper.EpgManager;
import com.lorrivel.iptv.helper.Utility;
import com.lorrivel.iptv.service.EpgDownloader;
import com.lorrivel.iptv.parser.format.XmltvParser;
import com.lorrivel.iptv.ui.dialog.LoadingProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class EpgImporter {
    Activity activity;
    LoadingProgressDialog dialog;
    ArrayList<String> urls;
    com.koushikdutta.async.future.Future<File> downloader = null;
    /**
     * Set only by start; showError, showErrorMessage and onImportFinished all call it, so it must
     * be non-null before any stage can finish.
     */
    ImportListener listener;

    public EpgImporter(Activity activity, LoadingProgressDialog dialog, ArrayList<String> urls) {
        this.activity = activity;
        // A null dialog is replaced with a new one bound to the activity, so later code never
        // null-checks it.
        this.dialog = (dialog != null ? dialog : new LoadingProgressDialog(activity));
        this.urls = urls;
    }

    private void startDownload() {
        try {
            DownloadListener callback = new DownloadListener();
            EpgDownloader downloader = new EpgDownloader(activity, urls, callback);
            dialog.showMessageResource(R.string.DOWNLOAD_EPG);
            // The current time in milliseconds, as a decimal string, is passed along with the
            // dialog, and the download result comes back through DownloadListener.
            downloader.download(String.valueOf(new Date().getTime()), dialog);
        } catch (Exception ex) {
            // Any exception while setting up or starting the download is reported as the generic
            // error.
            showError(R.string.SOMETHING_WENT_WRONG);
        }
    }

    private void showError(int resourceId) {
        deleteTempDir();
        dialog.showErrorResource(resourceId);
        // The listener receives the localized text of the resource, tagged with this importer's
        // class.
        listener.onError(this.getClass(),activity.getString(resourceId));
    }

    private void showErrorMessage(int resourceId, String message) {
        deleteTempDir();
        // The dialog shows the resource formatted with the message, while the listener still
        // receives only the resource text.
        dialog.setFormattedMessage(resourceId, message);
        listener.onError(this.getClass(),activity.getString(resourceId));
    }

    private void decompress(File gzFile) {
        try {
            dialog.showMessageResource(R.string.DECOMPRESS_ARCHIVE);
            // Gunzipping runs off the UI thread, and its result returns on the UI thread through
            // GunzipTask.onPostExecute.
            new GunzipTask().execute(gzFile);
        } catch (Exception ex) {
            showError(R.string.SOMETHING_WENT_WRONG);
        }
    }

    private class DownloadListener implements com.koushikdutta.async.future.FutureCallback<File> {
        @Override
        public void onCompleted(Exception error, File result) {
            onDownloaded(error, result);
        }
    }

    private void onDownloaded(Exception error, File result) {
        try {
            if (error != null) {
                // A null exception message becomes an empty string before it is formatted into the
                // dialog text.
                showErrorMessage(R.string.SOMETHING_WENT_WRONG, (error.getMessage() != null ? error.getMessage() : ""));
            } else {
                // On success the downloaded file goes to decompress, which reads it as gzip.
                decompress(result);
            }
        } catch (Exception ex) {
            showError(R.string.SOMETHING_WENT_WRONG);
        }
    }

    /**
     * Deletes the temp directory; the dialog stays up. Failures are
     * ignored so that error or success reporting still runs.
     */
    private void deleteTempDir() {
        try {
            Utility.deleteTempDir(activity);
        } catch (Exception ign) {
        }
    }

    private void onDecompressed(File xmlFile) {
        try {
            // GunzipTask yields null on any read or write failure, which ends here as the generic
            // error.
            if (xmlFile != null)
                importEpg(xmlFile);
            else
                showError(R.string.SOMETHING_WENT_WRONG);
        } catch (Exception ex) {
            showError(R.string.SOMETHING_WENT_WRONG);
        }
    }

    private void onImportFinished() {
        // Temp files are removed before the dialog shows done and the listener hears success.
        deleteTempDir();
        dialog.showDone();
        listener.onSuccess(this.getClass());
    }

    /**
     * totalEntries holds the total entry count. The listener's storedEntries accumulates
     * stored increments. For example, with 500 entries and two callbacks of 100, the dialog gets
     * (500, 200).
     */
    private class ImportTask extends AsyncTask<File, Float, Exception> {
        float totalEntries = 0;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Exception doInBackground(File... files) {
            try {
                XmltvParser parser = new XmltvParser();
                List entries = parser.parse(files[0]);
                // Set before replaceAllPrograms runs, so every progress update has the total to
                // divide against.
                totalEntries = entries.size();
                final EpgManager.EpgProgressListener callback = new EpgManager.EpgProgressListener() {
                    float storedEntries = 0;

                    @Override
                    public void onProgress(final int value) {
                        // onProgress values are increments, so they are summed into a running
                        // total before being published.
                        storedEntries = storedEntries + value;
                        publishProgress(storedEntries);
                    }
                };
                // Any exception from parsing or storing is returned rather than thrown, so
                // onPostExecute can report it on the UI thread.
                EpgManager.replaceAllPrograms(activity, entries, callback);
                return null;
            } catch (Exception ex) {
                return ex;
            }
        }

        @Override
        protected void onPostExecute(Exception exception) {
            finishImport(exception);
        }

        @Override
        protected void onProgressUpdate(Float... progressUpdates) {
            showProgress(progressUpdates);
        }

        protected void finishImport(Exception exception) {
            if (exception != null) {
                showError(R.string.SOMETHING_WENT_WRONG);
            } else {
                onImportFinished();
            }
        }

        protected void showProgress(Float... progressUpdates) {
            // Only the first published value is used, because each publishProgress call sends one
            // running total.
            dialog.setProgressValue(totalEntries, progressUpdates[0]);
        }
    }

    private void importEpg(File epgFile) {
        try {
            dialog.showMessageResource(R.string.CREATE_EPG_DB);
            new ImportTask().execute(epgFile);
        } catch (Exception ex) {
            showError(R.string.SOMETHING_WENT_WRONG);
        }
    }

    private class GunzipTask extends AsyncTask<File, Void, File> {
        /**
         * Streams the gzip file through a 1 KB buffer into a new temp file and returns that file;
         * any exception yields null, which onDecompressed reports as an error.
         */
        protected File gunzip(File file) {
            byte[] buffer = new byte[1024];
            FileInputStream in = null;
            GZIPInputStream gzis = null;
            FileOutputStream out = null;
            try {
                File destFile = Utility.createTempFile(activity);
                in = new FileInputStream(file);
                gzis = new GZIPInputStream(in);
                out = new FileOutputStream(destFile);

                int len;
                // The loop stops when read signals end of stream with -1.
                while ((len = gzis.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
                return destFile;
            } catch (IOException ex) {
                return null;
            } catch (Exception ex) {
                return null;
            } finally {
                try {
                    in.close(); // gzis stays null when the file is no gzip
                    gzis.close();
                    out.close();
                } catch (Exception ex2) {

                }
            }
        }

        @Override
        protected File doInBackground(File... xmls) {
            return gunzip(xmls[0]);
        }

        @Override
        protected void onPostExecute(File xmlFile) {
            onGunzipped(xmlFile);
        }

        protected void onGunzipped(File xmlFile) {
            onDecompressed(xmlFile);
        }
    }

    public void start(ImportListener listener) {
        // The listener is stored before the download starts because the error paths use it.
        this.listener = listener;
        startDownload();
    }
}

/*
 * Stand-in for the HTTP part of the afinal library (net.tsz.afinal), which no package registry
 * serves: only the members that this app calls, written from those calls.
 */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Downloads url into the file target on a worker thread. With isResume, a part of target
     * already there is kept and only the rest is asked for.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean isResume,
                                      final AjaxCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                try {
                    File file = new File(target);
                    long done = isResume && file.exists() ? file.length() : 0;
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (done > 0) {
                        conn.setRequestProperty("Range", "bytes=" + done + "-");
                    }
                    status = conn.getResponseCode();
                    if (status >= 300) {
                        throw new IOException("HTTP " + status + " for " + url);
                    }
                    if (status != HttpURLConnection.HTTP_PARTIAL) {
                        done = 0;
                    }
                    long count = done + conn.getContentLengthLong();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file, done > 0);
                    byte[] buffer = new byte[8192];
                    long lastPercent = -1;
                    int n;
                    while ((n = in.read(buffer)) != -1 && !handler.isStop()) {
                        out.write(buffer, 0, n);
                        done += n;
                        // This stub posts progress each time the whole percentage changes, while
                        // afinal paces onLoading by a time interval set on the callback.
                        if (count > 0 && done * 100 / count != lastPercent) {
                            lastPercent = done * 100 / count;
                            post(handler, callBack, count, done, null, 0, null);
                        }
                    }
                    out.close();
                    in.close();
                    post(handler, callBack, 0, 0, file, 0, null);
                } catch (final Exception e) {
                    post(handler, callBack, 0, 0, null, status, e);
                }
            }
        }).start();
        return handler;
    }

    /**
     * Progress when count > 0, success when file is set, else failure; unless stopped by then.
     */
    private void post(final HttpHandler<File> handler, final AjaxCallBack<File> callBack, final long count,
                      final long current, final File file, final int status, final Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler.isStop()) {
                    return;
                }
                if (count > 0) {
                    callBack.onLoading(count, current);
                } else if (file != null) {
                    callBack.onSuccess(file);
                } else {
                    callBack.onFailure(error, status, error.getMessage());
                }
            }
        });
    }
}

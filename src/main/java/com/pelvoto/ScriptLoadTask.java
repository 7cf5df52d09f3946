/*
 * Downloads a text file over HTTP on a background thread and passes its content to
 * Utils.saveScript with the context given to the constructor. fetchContent does a GET, reads the
 * body as UTF-8 line by line with a newline after each line, and returns null on failure, in which
 * case nothing is saved. The lifecycle hooks are empty, and the task result is always null.
 */
package com.pelvoto;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvoto.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ScriptLoadTask extends AsyncTask {

    /**
     * Per instance; holds the response stream from the request step until the reading step closes
     * it.
     */
    InputStream inputStream = null;
    /**
     * Kept only to pass to Utils.saveScript once the body arrives.
     */
    Context context;

    public ScriptLoadTask(Context context) {
        this.context = context;
    }

    @Override
    protected final void onPreExecute() { }

    @Override
    final protected Object doInBackground(Object[] params) {
        return downloadScript();
    }
    private String downloadScript() {
        try {

            String script = fetchContent("https://files.example" + "/" + "script.txt");

            // Saved as read, with a newline after every line, unlike the more-apps loader, which
            // strips them.
            if (script != null)
                Utils.saveScript(context, script);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object result) { }

    private String fetchContent(String url) {

        // Making HTTP request
        try {

            HttpClient client = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(url);
            // Request exceptions are only printed; if no stream was set, the reading step throws,
            // the exception is caught there, and the method returns null.
            HttpResponse response = client.execute(httpGet);
            HttpEntity resEntity = response.getEntity();
            inputStream = resEntity.getContent();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Read response to string
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inputStream, "UTF-8"), 8);

            StringBuilder sb = new StringBuilder();
            String line = null;
            // A body "a\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inputStream.close();
            return sb.toString();
        } catch (Exception e) {
            Log.e("", "Error converting result " + e.toString());
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e1) { }
        }
        // null when the request or the reading failed
        return null;
    }
}

package com.lanvirel.mosquitoringtones.sounds;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page 7.html from the server of a stream uri (same scheme, host and port).
 * Its body holds one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title, comma separated; the title may itself hold commas. The
 * result has the stream uri, and null info when the fetch or the parse fails.
 */
public class ShoutcastInfoTask extends MetadataTask<String> {
    private final MetadataTaskResult result;

    public ShoutcastInfoTask(MetadataTaskResult result) {
        this.result = result;
    }

    @Override
    protected Void doInBackground(String... params) {
        String uri = params[0];
        ShoutcastInfo info = null;
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // The server answers a client that does not look like a browser with the stream
            // itself instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    info = parse(out.toString("UTF-8"));
                }
                finally {
                    in.close();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!isCancelled()) {
            result.onResult(uri, info);
        }
        return null;
    }

    /**
     * The status line between body tags, or null when the page does not hold one.
     */
    @SuppressWarnings("deprecation")
    private static ShoutcastInfo parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int bodyTag = lower.indexOf("<body");
        if (bodyTag < 0) {
            return null;
        }
        int start = lower.indexOf('>', bodyTag) + 1;
        int end = lower.indexOf("</body>", start);
        if (start == 0 || end < 0) {
            return null;
        }
        String[] fields = page.substring(start, end).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        // The title is page text, so entities such as &amp; are decoded.
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5], title);
    }
}

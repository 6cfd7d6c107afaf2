package com.welletro.filebrowserfull.helper;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Reads a connection file (.rdp, .vnc, VMware) from an http(s) URL.
 */
public final class UrlHelper {

    private UrlHelper() {
    }

    /**
     * Returns the file content and the server's Content-Type (null if it sent none), or null when
     * the URL cannot be read. As for a local file, every "key:type:value" line is kept with its
     * key in lower case, and other lines are dropped.
     */
    public static Pair<String, String> read(String url, String encoding) {
        try {
            HttpResponse response = HttpHelper.makeJsonRequest(url, null, false);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
                LogWrapper.e("Unable to read " + url + ": " + response.getStatusLine());
                return null;
            }
            Header type = response.getFirstHeader("Content-Type");
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), encoding));
            StringBuilder content = new StringBuilder();
            String line;
            try {
                while ((line = br.readLine()) != null) {
                    String[] sections = line.split(":", 3);
                    if (sections.length == 3) {
                        content.append(sections[0].toLowerCase()).append(':').append(sections[1]).append(':')
                                .append(sections[2]).append('\n');
                    }
                }
            } finally {
                br.close();
            }
            return new Pair<String, String>(content.toString(), type != null ? type.getValue() : null);
        } catch (Exception e) {
            LogWrapper.e("Unable to read " + url, e);
            return null;
        }
    }
}

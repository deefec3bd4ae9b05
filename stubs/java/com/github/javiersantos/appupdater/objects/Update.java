/** Stand-in for the AppUpdater library (com.github.javiersantos:appupdater), which no registry serves: the parsed update JSON. */
package com.github.javiersantos.appupdater.objects;

import java.net.URL;

public class Update {
    private final String latestVersion;
    private final URL urlToDownload;
    private final String releaseNotes;

    public Update(String latestVersion, URL urlToDownload, String releaseNotes) {
        this.latestVersion = latestVersion;
        this.urlToDownload = urlToDownload;
        this.releaseNotes = releaseNotes;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public URL getUrlToDownload() {
        return urlToDownload;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }
}

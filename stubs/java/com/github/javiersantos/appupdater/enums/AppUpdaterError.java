/** Stand-in for the AppUpdater library (com.github.javiersantos:appupdater), which no registry serves: why an update check failed. */
package com.github.javiersantos.appupdater.enums;

public enum AppUpdaterError {
    /** The update JSON could not be fetched (any IO error). */
    NETWORK_NOT_AVAILABLE,
    /** The update JSON was malformed, lacked "latestVersion"/"url", or held a bad URL. */
    JSON_ERROR
}

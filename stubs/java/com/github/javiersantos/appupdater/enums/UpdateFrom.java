/** Stand-in for the AppUpdater library (com.github.javiersantos:appupdater), which no registry serves: where the update info comes from (only JSON is implemented). */
package com.github.javiersantos.appupdater.enums;

public enum UpdateFrom {
    JSON
}

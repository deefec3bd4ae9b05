/*
 * Holds one menu entry, an id from MenuItem with its label and icon, fixed at construction and
 * read by the menu adapter.
 */
package org.torlelor.android.ui;

import android.graphics.drawable.Drawable;

import org.torlelor.android.data.MenuItem;

public class AppMenu {
    private MenuItem id;
    private String name;
    private Drawable icon;

    public AppMenu(MenuItem id, String name, Drawable icon) {
        this.id = id;
        this.name = name;
        this.icon = icon;
    }

    public MenuItem getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}

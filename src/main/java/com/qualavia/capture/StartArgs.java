/*
 * Holds the savedPath argument of a Tauri command. The getter fails through
 * StringEquals.throwUninitialized when the field is unset, and the setter rejects null with a
 * NullPointerException.
 */
package com.qualavia.capture;

import app.tauri.annotation.InvokeArg;

import unnamed.StringEquals;

@InvokeArg
public final class StartArgs {
    public String savedPath;

    public final String getSavedPath() {
        String value = this.savedPath;
        if (value != null) {
            return value;
        }
        StringEquals.throwUninitialized("savedPath");
        throw null;
    }

    public final void setSavedPath(String value) {
        value.getClass();
        this.savedPath = value;
    }
}

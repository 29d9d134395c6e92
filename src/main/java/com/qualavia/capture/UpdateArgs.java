/*
 * Holds a Tauri command's name and data map. An unset command makes getCommand fail through
 * StringEquals.throwUninitialized, while data starts as Maps.EMPTY. Both setters reject null
 * through getClass.
 */
package com.qualavia.capture;

import app.tauri.annotation.InvokeArg;

import java.util.Map;

import unnamed.Maps;
import unnamed.StringEquals;

@InvokeArg
public final class UpdateArgs {
    public String command;

    private Map<String, ? extends Object> data = Maps.EMPTY;

    public final String getCommand() {
        String value = this.command;
        if (value != null) {
            return value;
        }
        StringEquals.throwUninitialized("command");
        throw null;
    }

    public final Map<String, Object> getData() {
        // Returns the stored map itself under a widened, unchecked type.
        return (Map<String, Object>)data;
    }

    public final void setCommand(String value) {
        value.getClass();
        this.command = value;
    }

    public final void setData(Map<String, ? extends Object> value) {
        value.getClass();
        this.data = value;
    }
}

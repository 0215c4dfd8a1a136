package com.cynelin.biathlon.server;

/**
 * The string a task carries.
 */
public class MyTaskParams {
    private String string;

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}

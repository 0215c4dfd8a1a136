package com.cynelin.biathlon.server;

/**
 * Where the report service runs.
 */
public class Login {

    /**
     * The service's base address; it points at this machine, where the report service stand-in
     * (stubs/) listens.
     */
    public static String Server = "https://localhost:8443";
}

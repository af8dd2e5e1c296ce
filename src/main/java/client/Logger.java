/*
 * Single-method sink; ClientTest collects each call's string into a list.
 */
package client;

/** Receives the core's log lines; installed through Mobile.initLogger. */
public interface Logger {
    void log(String msg);
}

/*
 * STAND-IN for the JsBridge library (com.github.lzyzsd:jsbridge, not served here): a handler of
 * one named call from the page.
 */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}

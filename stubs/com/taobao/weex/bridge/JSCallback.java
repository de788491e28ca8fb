/*
 * Stand-in for the uni-app/Weex host's JSCallback type, which no package registry serves. The host
 * hands one to each call and passes what invoke receives back to JavaScript.
 */
package com.taobao.weex.bridge;

/**
 * Lacks the invokeAndKeepAlive method that Weex's JSCallback has.
 */
public interface JSCallback {
    void invoke(Object data);
}

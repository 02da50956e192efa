/*
 * Stand-in for the JSON-RPC client library's exception (the library is not served).
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {
    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
    }
}

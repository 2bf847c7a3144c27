/*
 * Stand-in for the platform's game-centre SDK (not served): one answer of its client, a code
 * (0 is success) and a message.
 */
package com.tencent.mbox.cp;

public class ResponseInfo {
    private final int code;
    private final String message;

    public ResponseInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

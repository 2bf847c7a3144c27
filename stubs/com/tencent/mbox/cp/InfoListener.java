/*
 * Stand-in for the platform's game-centre SDK (not served): the listener that its client
 * answers through. Only the member that the game implements.
 */
package com.tencent.mbox.cp;

public interface InfoListener {
    void notify(int type, ResponseInfo info);
}

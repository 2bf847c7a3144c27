/*
 * Stand-in for the platform's game-centre and ranking client (not served). It keeps uploaded
 * scores in memory and answers ranking requests from them, best first, at most 10, as
 * "score|name|#|..." (empty when none). The service's own screens (startMBox) are not rebuilt:
 * startMBox returns at once.
 */
package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

public class MBoxClient {
    static final int RANKING_REQUEST = 2005;
    static final int MAX_ROWS = 10;

    private final InfoListener listener;
    private int[] scores = new int[0];

    public MBoxClient(Object midlet, Object display, Object canvas, InfoListener listener, int screenWidth, int screenHeight,
            int leftSoftKey, int rightSoftKey, int fontSize, int gameId, String extra) {
        this.listener = listener;
    }

    public void startMBox(int mode, int page) {
    }

    public synchronized int uploadUserData(int score, String name, int a, int b, String c, String d, String e) {
        int[] kept = new int[scores.length + 1];
        int i = 0;
        while (i < scores.length && scores[i] >= score) {
            kept[i] = scores[i];
            i++;
        }
        kept[i] = score;
        System.arraycopy(scores, i, kept, i + 1, scores.length - i);
        scores = kept;
        listener.notify(3, new ResponseInfo(0, ""));
        return 0;
    }

    public int requestData(int type) {
        if (type != RANKING_REQUEST) {
            return -1;
        }
        new Thread() {
            public void run() {
                listener.notify(3, new ResponseInfo(0, board()));
            }
        }.start();
        return 0;
    }

    synchronized String board() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < scores.length && i < MAX_ROWS; i++) {
            text.append(scores[i]).append("|player|#|");
        }
        return text.toString();
    }
}

/*
 * Stand-in for the platform's SMS billing SDK (not served). The fee mode, channel, terminal and
 * QQ strings are plain settings; requestSMS and getDoFeeCode give the text and the destination
 * number of a purchase message. Sending it is GameState's, and it never succeeds here.
 */
package com.qq.sms;

public class QQSMS {
    static final String DESTINATION = "10661234";

    public QQSMS(Object midlet) {
    }

    public int getFeeMode() {
        return 1;
    }

    public String getChannelFirst() {
        return "0";
    }

    public String getChannelSecond() {
        return "0";
    }

    public String getInterChannel() {
        return "0";
    }

    public String getTerm() {
        return "0";
    }

    public String getQQ() {
        return "0";
    }

    public String[] requestSMS(int price) {
        return new String[] {"P" + price, DESTINATION};
    }

    public String[] getDoFeeCode(int feeCode, int gameId) {
        return new String[] {"F" + gameId + " " + feeCode, DESTINATION};
    }
}

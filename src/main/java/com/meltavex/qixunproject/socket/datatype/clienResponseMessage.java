/*
 * Plain holder for a response message's id, code, text and time, with no logic.
 */
package com.meltavex.qixunproject.socket.datatype;

public class clienResponseMessage {
    public int msgId;
    public int  code;
    public String msg;
    public int time;
}

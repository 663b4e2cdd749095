/*
 * Holds session-response fields t 2 and l 1; v stays null until assigned.
 */
package com.meltavex.qixunproject.socket.datatype;

public class clientResponseSession {
    public short t;
    public short l;
    public class Value{
        public byte rtn;
    }
    public Value v;
    public clientResponseSession(){
        t=2;
        l=1;
    }

}

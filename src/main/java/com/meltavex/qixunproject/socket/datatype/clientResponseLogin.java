/*
 * Holds login-response fields: t is 1, l is 1, and the frame is preset to length 127 and type 0. v
 * stays null until assigned.
 */
package com.meltavex.qixunproject.socket.datatype;

public class clientResponseLogin {
    public class Value{
        public byte rtn;
    }
    public short t;
    public short l;
    public dataFrame clientRequest;
    public Value v;
    public clientResponseLogin(){
        t=1;
        l=1;
        clientRequest=new dataFrame();
        clientRequest.FrameLen=127;
        clientRequest.FrameType=0;
    };
}

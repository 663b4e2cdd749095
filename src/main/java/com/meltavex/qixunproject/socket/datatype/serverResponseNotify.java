/*
 * Builds the 168-byte notify response packet. It starts with a 79-byte header from the
 * parameterized GetFrame, with type 0x03 and length 168. Then come t, l, rtn, msgType, msgID,
 * communityId, MsgFuncTypeLen and the MsgFuncType bytes from offset 96.
 */
package com.meltavex.qixunproject.socket.datatype;

public class serverResponseNotify {
    public short t;
    public short l;
    public class Value{
        public byte rtn;
        public short msgType;
        public int msgID;
        public int communityId;
        public byte[] MsgFuncType;
        public short MsgFuncTypeLen;
    }
    public dataFrame clientRequest;
    public Value v;
    public serverResponseNotify(){
        t=3;
        l=15;
        clientRequest=new dataFrame();
        v=new Value();
    }
    public byte[] GetData(){
        byte[] sData=new byte[168];
        socketDataConv.arrcpy(sData,clientRequest.GetFrame((short) sData.length, (byte) 0x03, clientRequest.FrameCheck, clientRequest.PhoneSeq, clientRequest.FrameNum, clientRequest.RandomCheck, clientRequest.Rsvd), 0, 0, 79);
        socketDataConv.short2byte(sData, 79, t);
        socketDataConv.short2byte(sData, 81, l);
        sData[83]=v.rtn;
        socketDataConv.short2byte(sData,84,v.msgType);
        socketDataConv.int2byte(sData,86,v.msgID);
        socketDataConv.int2byte(sData,90,v.communityId);
        socketDataConv.short2byte(sData,94,v.MsgFuncTypeLen);
        // MsgFuncType is not created by the constructor, so it must be set before GetData and hold
        // at most 72 bytes (168−96).
        socketDataConv.arrcpy(sData,v.MsgFuncType,96,0,v.MsgFuncType.length);
        return sData;
    }
}

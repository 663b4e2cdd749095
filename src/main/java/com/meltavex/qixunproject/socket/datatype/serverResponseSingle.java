/*
 * Builds the 102-byte single-message response. It starts with the 79-byte header carrying length
 * 102 and type byte 0x03. Then come t, l, rtn, msgType, msgID and communityId, ending with the
 * 8-byte reserved value.
 */
package com.meltavex.qixunproject.socket.datatype;

public class serverResponseSingle {
    public short t;
    public short l;
    public class Value{
        public byte rtn;
        public short msgType;
        public int msgID;
        public int communityId;
        public long reserved;
    }
    public dataFrame clientRequest;
    public Value v;
    public serverResponseSingle(){
        t=4;
        l=15;
        clientRequest=new dataFrame();
        v=new Value();
    }
    public byte[] GetData(){
        byte[] sData=new byte[102];
        // The header takes this object's dataFrame defaults, so PhoneSeq, RandomCheck and Rsvd are
        // all zero unless set first.
        socketDataConv.arrcpy(sData,clientRequest.GetFrame((short) sData.length, (byte) 0x03, clientRequest.FrameCheck, clientRequest.PhoneSeq, clientRequest.FrameNum, clientRequest.RandomCheck, clientRequest.Rsvd), 0, 0, 79);
        socketDataConv.short2byte(sData, 79, t);
        socketDataConv.short2byte(sData, 81, l);
        sData[83]=v.rtn;
        socketDataConv.short2byte(sData,84,v.msgType);
        socketDataConv.int2byte(sData,86,v.msgID);
        socketDataConv.int2byte(sData,90,v.communityId);
        // reserved occupies bytes 94–101, exactly filling the 102-byte array.
        socketDataConv.long2byte(sData,94,v.reserved);
        return sData;
    }
}

/*
 * Decodes an incoming notify packet by fixed offsets. It reads l at byte 81, then userID, msgType,
 * msgID, stamp and socialID up to byte 100, then three length-prefixed strings. Inputs shorter
 * than 103 bytes are ignored and leave the previous values in place. Each string's offset depends
 * on the clamped length of the string before it.
 */
package com.meltavex.qixunproject.socket.datatype;

//直接请求 0x03
public class serverRequestNotify {
    public short t;
    public short l;
    public class Value{
        public int userID;
        public short msgType;
        public int msgID;
        public int relatedID;
        public int stamp;
        public int socialID;
    }
    public class ExValue{
        public short uidLen;
        public String uid;
        public short msgLen;
        public String msg;
        public short uLogoLen;
        public String uLogo;
        public short sidLen;
        public String sid;
        public short sLogoLen;
        public String slogo;
    }
    public Value v;
    public ExValue xv;
    public serverRequestNotify(){
        t=3;
        v=new Value();
        xv=new ExValue();
    }
    public void SetData(byte[] data){//给serverReqData赋值
        if (data == null || data.length < 103) {
            return;
        }
        l=socketDataConv.byte2short(data,81);
        v.userID=socketDataConv.byte2int(data,83);
        v.msgType=socketDataConv.byte2short(data,87);
        v.msgID=socketDataConv.byte2int(data,89);
        v.stamp=socketDataConv.byte2int(data,93);
        v.socialID=socketDataConv.byte2int(data,97);
        byte[] uid=new byte[16];
        byte[] msg=new byte[256];
        byte[] uLogo=new byte[256];
        // Each length is one byte just before its text: uid's at 102 with text at 103, msg's at
        // uidLen+104 with text at uidLen+105, leaving one unread byte between fields.
        int uidLen = fieldLength(data, 102, uid.length);
        int msgLen = fieldLength(data, uidLen + 104, msg.length);
        int uLogoLen = fieldLength(data, uidLen + 106 + msgLen, uLogo.length);
        socketDataConv.arrcpy(uid, data, 0, 103, uidLen);
        socketDataConv.arrcpy(msg, data, 0, uidLen + 105, msgLen);
        socketDataConv.arrcpy(uLogo, data, 0, uidLen + 107 + msgLen, uLogoLen);
        xv.uid= socketDataConv.byte2string(uid, 0, uidLen);
        xv.msg= socketDataConv.byte2string(msg, 0, msgLen);
        xv.uLogo= socketDataConv.byte2string(uLogo, 0, uLogoLen);
    }

    /**
     * Clamps a length byte to a copy size. An index outside the array, or a negative byte (raw
     * values 128–255), gives 0. Otherwise it returns the smallest of the byte, max and the bytes
     * after the length byte. Example: a 110-byte input with uid length 20 at byte 102 gives
     * min(20, 16, 7) = 7.
     */
    private static int fieldLength(byte[] data, int lenIndex, int max) {
        if (lenIndex < 0 || lenIndex >= data.length) {
            return 0;
        }
        int len = data[lenIndex];
        if (len < 0) {
            return 0;
        }
        int available = data.length - lenIndex - 1;
        return Math.min(len, Math.min(max, available));
    }
}

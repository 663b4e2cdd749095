/*
 * Builds the login packet: a 30-byte dataFrame header with FrameType 1, then the value l at bytes
 * 30–31, then byte_json from byte 32. GetData sets FrameLen to the total size before taking the
 * header, so the header records it. With the default empty byte_json the packet is 32 bytes.
 */
package com.meltavex.qixunproject.socket.datatype;

public class clientRequestLogin
{
    public short t;
    public short l;
    public class Value
    {
        public int uid;
        public byte[] byte_json;
        public long reserved;
        public Value()
        {
            uid=100001;
            byte_json=new byte[0];
            reserved=0;
        }
    }
    public Value v;
    public dataFrame clientRequest;
    public clientRequestLogin(){
        t=1;
        l=44;
        clientRequest =new dataFrame();
        v=new Value();
        clientRequest.FrameType=1;
    }
    public byte[] GetData(){
        System.err.println("clientRequestLogin.class--->GetData()方法START");
        byte[] sData=new byte[32+v.byte_json.length];
        System.err.println("32+v.byte_json.length---->"+(32+v.byte_json.length));
        clientRequest.FrameLen=(short) (32+v.byte_json.length);
        System.err.println("开始封装头数据");

        System.err.println("数据包头的长度是:" + clientRequest.GetFrame().length);
        System.err.println("数据体的长度是:"+v.byte_json.length);
        socketDataConv.arrcpy(sData,clientRequest.GetFrame(),0,0,30);
        System.err.println("封装头数据成功");
        // Only the header, l and byte_json are serialized; t, v.uid and v.reserved do not appear
        // in the output.
        socketDataConv.short2byte(sData,30,l);
        socketDataConv.arrcpy(sData,v.byte_json,32,0,v.byte_json.length);
        System.err.println("clientRequestLogin.class--->GetData()方法END");

        return sData;
    }
}

/*
 * Builds the 32-byte session request: the 30-byte header with FrameType 2 and cmd 2, followed by
 * two zero bytes. The inner Value class is empty and never used.
 */
package com.meltavex.qixunproject.socket.datatype;

public class clientRequestSession {
    public class Value{

    }
    public dataFrame clientRequest;
    public clientRequestSession(){
        clientRequest =new dataFrame();
        clientRequest.FrameType=2;
        clientRequest.cmd=2;
    }
    public byte[] GetData(){
        byte[] sData=new byte[32];
        // FrameLen must be set before GetFrame is called, since the header copies it into bytes
        // 2–3.
        clientRequest.FrameLen=(short)(2+30);
        System.err.println("clientRequestSession.class--->GetData()方法 START");
        System.err.println("clientRequest.GetFrame()的长度--->"+clientRequest.GetFrame().length);
        socketDataConv.arrcpy(sData,clientRequest.GetFrame(),0,0,30);
        sData[30]=0;
        sData[31]=0;
        System.err.println("sData的长度是---->"+sData.length);
        System.err.println("clientRequestSession.class--->END");

        return sData;
    }
}

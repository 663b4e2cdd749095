/*
 * Holds the packet header fields and serializes them in two ways. GetFrame() makes the 30-byte
 * header used by the client request classes. The parameterized GetFrame makes the 79-byte header
 * used by the server-response classes. Multi-byte values are written big-endian through
 * socketDataConv.
 */
package com.meltavex.qixunproject.socket.datatype;

import com.meltavex.qixunproject.ui.LoginActivity;

public class dataFrame
{
    public byte StartFlag;
    public short FrameLen;
    public byte cmd;
    public byte ProtoVer;
    public byte FrameType;
    public byte FrameCheck;
    public byte[] PhoneSeq;
    public byte FrameNum;
    public byte[] RandomCheck;
    /**
     * Shared by all instances; GetFrame writes it at bytes 7–8 and resets it to 0 on reaching
     * Short.MAX_VALUE.
     */
    public static short FrameCounter=0;
    public byte[] Rsvd;
    public dataFrame(){
        //数据包头
        StartFlag=0x5E;
        FrameLen=0;
        cmd=1;
        ProtoVer=0;
        FrameType=0;
        FrameCheck=0;
        PhoneSeq=new byte[32];
        FrameNum=0;
        RandomCheck=new byte[32];
        Rsvd=new byte[10];
    }
    //获取包头数据的byte数组
    public byte[] GetFrame(){
        System.err.println("GetFrame()START");
        if(FrameCounter==Short.MAX_VALUE){
            FrameCounter=0;
        };
        byte[] sFrame=new byte[30];
        sFrame[0]=StartFlag;
        sFrame[1]=StartFlag;
        sFrame[2]=(byte)(FrameLen>>8);
        // (FrameLen<<24)>>>24 keeps only the low eight bits; for FrameLen 32, bytes 2–3 become
        // 0x00, 0x20. Byte 6 is never written and stays 0.
        sFrame[3]=(byte)((FrameLen<<24)>>>24);

        sFrame[4]=FrameType;
        sFrame[5]=FrameCheck;
        socketDataConv.short2byte(sFrame,7,FrameCounter);
        sFrame[9]=ProtoVer;
        sFrame[10]=1;
        sFrame[11]=2;
        sFrame[12]=2;
        sFrame[13]=1;
        sFrame[14]=0;
        sFrame[15]=cmd;
        // Only the first 8 of RandomCheck's 32 bytes fit, filling bytes 16–23.
        socketDataConv.arrcpy(sFrame,RandomCheck,16,0,8);
        // LoginActivity.user_id is read on every call and written into bytes 24–27 as a big-endian
        // int; bytes 28–29 are then zeroed.
        int userId=Integer.valueOf(LoginActivity.user_id);
        System.err.println("user_id="+userId);
        byte[] userIdBytes=new byte[4];
        socketDataConv.int2byte(userIdBytes,0,userId);
        System.err.println("int转byte[]===>"+socketDataConv.byte2int(userIdBytes,0));
        socketDataConv.arrcpy(sFrame,userIdBytes,24,0,userIdBytes.length);
        int num=24+userIdBytes.length;
        sFrame[num]=0;
        sFrame[++num]=0;

        System.err.println("GetFrame()END"+"+num="+num);
        return sFrame;
    }
    //通过这些变量补齐数据头的byte数组
    public byte[] GetFrame(short FrameLen,byte FrameType,byte FrameCheck,byte[] PhoneSeq,byte FrameNum,byte[] RandomCheck,byte[] Rsvd){
        // Layout: FrameLen 0–1, FrameType 2, FrameCheck 3, PhoneSeq 4–35, FrameNum 36, RandomCheck
        // 37–68, Rsvd 69–78; the arrays need at least 32, 32 and 10 bytes.
        byte[] sFrame=new byte[79];
        sFrame[0]=(byte)(FrameLen>>8);
        sFrame[1]=(byte)((FrameLen<<24)>>>24);
        sFrame[2]=FrameType;
        sFrame[3]=FrameCheck;
        socketDataConv.arrcpy(sFrame,PhoneSeq,4,0,32);
        sFrame[36]=FrameNum;
        socketDataConv.arrcpy(sFrame,RandomCheck,37,0,32);
        socketDataConv.arrcpy(sFrame,Rsvd,69,0,10);
        return sFrame;
    }
}

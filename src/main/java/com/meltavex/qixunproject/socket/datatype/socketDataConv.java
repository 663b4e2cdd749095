/*
 * Static helpers for the packet classes: big-endian writing and reading of short, int and long
 * values at an offset, offset array copies, and UTF-8 decoding of byte slices. None checks bounds
 * itself, so callers must size arrays first.
 */
package com.meltavex.qixunproject.socket.datatype;

import java.io.UnsupportedEncodingException;

public class socketDataConv
{
    public socketDataConv() {}
    public static byte[] strcpy(byte[] dest, byte[] src)
    {
        int i=0;
        // Copies up to src's first zero byte and then writes a terminating 0; src must contain a
        // zero and dest must have room for it.
        for(;src[i]!='\0';i++) {
            dest[i]=src[i];
        };
        dest[i] = 0;
        return dest;
    }
    public static byte[] short2byte(byte[] dest, int start, short src)
    {
        dest[start]=(byte)(src>>8);
        // Big-endian: 0x1234 becomes 0x12, 0x34; the shift pair isolates the low byte.
        dest[start+1]=(byte)((src<<24)>>>24);
        return dest;
    }
    public static byte[] int2byte(byte[] dest, int start, int src)
    {
        dest[start]=(byte)(src>>24);
        // Each <<n then >>>24 isolates one byte; 0x01020304 is written as 01 02 03 04.
        dest[start+1]=(byte)((src<<8)>>>24);
        dest[start+2]=(byte)((src<<16)>>>24);
        dest[start+3]=(byte)((src<<24)>>>24);
        return dest;
    }
    public static byte[] long2byte(byte[] dest, int start, long src)
    {
        dest[start]=(byte)(src>>56);
        dest[start+1]=(byte)((src<<8)>>>56);
        dest[start+2]=(byte)((src<<16)>>>56);
        dest[start+3]=(byte)((src<<24)>>>56);
        dest[start + 4] = (byte)((src<<32)>>>56);
        dest[start+5]=(byte)((src<<40)>>>56);
        dest[start+6]=(byte)((src<<48)>>>56);
        dest[start+7]=(byte)((src<<56)>>>56);
        return dest;
    }
    public static boolean strcmp(char[] buf1, char[] buf2)
    {
        int i=0;
        for(;buf1[i]==buf2[i];++i)
        {
            // Returns true only when both arrays match up to and including a zero in buf2; a
            // difference returns false first.
            if(buf2[i]=='\0')
                return true;
        }
        return false;
    }
    public static short byte2short(byte[] b, int start) {
        byte[] ne = new byte[] { b[start], b[start + 1]};
        // Masking with 0xff stops sign extension: bytes 0x01, 0xFF give 511.
        return (short) (( ne[1] & 0xff) | ((ne[0] & 0xff) << 8) );
    }
    public static int byte2int(byte[] src, int start)
    {
        int rt=0;
        for(int i=start;i<start+4;i++)
        {
            rt<<= 8;
            rt|=(src[i]&0xff);
        }
        return rt;
    }
    public static byte[] arrcpy(byte[] dest, byte[] src,int startdest,int startsrc,int len) {
        for(int i=startdest;i<len+startdest;++i) {
            dest[i]=src[i-startdest+startsrc];
        }
        return dest;
    }
    public static String byte2string(byte[] src,int start,int len) {
        byte[] temp=new byte[len];
        String ss = null;
        try {
            // UTF-8 is a charset every Java platform supports, so the catch branch and its null
            // result are not reached in practice; a zero len yields an empty string.
            ss = new String(arrcpy(temp,src,0,start,len),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return ss;
    }
}

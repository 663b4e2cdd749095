package com.meltavex.qixunproject.socket.dbmaster;

import android.util.Log;

import com.meltavex.qixunproject.socket.datatype.socketDataConv;

import java.io.Serializable;

/**
 * 一对一聊天消息格式
 *
 */
public class SingleContext implements Serializable {

	private static final long serialVersionUID = 1L;
	
	//不存数据库的变量
	public static final int STATUE_SUECCES = 0;			//已经发送
	public static final int STATUE_SEND_ING = 1;		//正在发送
	public static final int STATUE_FAIL = 2;			//发送失败
	
	public static final int IS_ME_YES = 1;				//是自己
	public static final int IS_ME_NO = 0;				//不是自己
	
	public String sound_time;						//语音时间=====不存数据库
	public int sendStatue;							//发送状态

	
	public long uid;					//当前登录用户ID
	public long tid;					//发送该消息的人员id
	public int isme;					//发送消息是否为本人发送
	public int msgType;					//消息分类
	public long _id;					//消息内容ID
	public String msg;          		//消息内容
	public String stime;        		//消息发送时间
	public long communityId;			//社区ID
	public String tname;				//发送者名字
	public String tlogo;				//发送者头像		大头像
	public String thumb;				//发送者头像		小头像
	
	public String communityName;		//社区名称
	public String communityIconUrl;		//社区logo
	
	public int state;					// 0:已经发送	1：正在发送	     2：发送失败

	public SingleContext(){}
	
	/**
	 * 传入数据 获取该类信息
	 * @param packet 原始数据
	 */
	public SingleContext(byte[] packet){
		// Uses the same header as NotifyContext: the body length is the short at offset 81 and the
		// body starts at 83. The check keeps the copy inside packet, so the body is at most 941
		// bytes with the 1024-byte read buffer.
		short msgSize = socketDataConv.byte2short(packet, 81);
		if (msgSize < 0 || msgSize > packet.length - 83) {
			throw new IllegalArgumentException("invalid packet length: " + msgSize);
		}
		byte [] data = new byte[msgSize];
		socketDataConv.arrcpy(data, packet, 0, 83, msgSize);
		
		// Fixed fields: tid(4), msgType(2), _id(4), time(4), communityId(4), which is 18 bytes
		// ending at packet[101]. There is no relatedID here, so the offsets differ from
		// NotifyContext.
		tid = socketDataConv.byte2int(packet, 83);
		int pos = 83 + 4;
		msgType = socketDataConv.byte2short(packet, pos);
		pos+=2;
		_id = socketDataConv.byte2int(packet, pos);
		pos+=4;
		// Seconds are multiplied by 1000 as a long, giving a millisecond string; 1500 becomes
		// "1500000". The log line reads packet[pos+3], so pos+3 must be inside packet.
		long time=socketDataConv.byte2int(packet, pos);
		Log.d("msgtime", "时间："+time+"== "+packet[pos]+" = "+packet[pos+1]+" = "+packet[pos+2]+" = "+packet[pos +3]);
		time*=1000;
		stime =  String.valueOf(time);
		pos+=4;
		communityId = socketDataConv.byte2int(packet, pos);
		// 变长字段：每项为2字节长度加内容
		int offset = 18;
		// 18 skips the fixed fields, so the first length is at data[18]. A body under 20 bytes
		// fails here. The fields come in the order tname, msg, tlogo, thumb, communityName,
		// communityIconUrl.
		short fieldLen = readLength(data, offset);
		offset += 2;
		byte[] fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		tname = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		msg = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		tlogo = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		thumb = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		communityName = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		communityIconUrl = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
	}

	/**
	 * The 2-byte length must fit at offset, and its value must fit in the bytes that remain. Any
	 * violation throws IllegalArgumentException.
	 */
	private static short readLength(byte[] data, int offset) {
		if (offset < 0 || offset > data.length - 2) {
			throw new IllegalArgumentException("invalid field offset: " + offset);
		}
		short len = socketDataConv.byte2short(data, offset);
		if (len < 0 || len > data.length - offset - 2) {
			throw new IllegalArgumentException("invalid field length: " + len);
		}
		return len;
	}
	
}

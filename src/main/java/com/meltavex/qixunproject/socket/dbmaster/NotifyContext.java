/*
 * Parses a notification packet from the socket into public fields. The constructor reads the body
 * length from the short at offset 81 and copies that many bytes, starting at offset 83, into a
 * body array. It takes seven fixed numeric fields straight from the packet, then reads eight
 * length-prefixed strings from the body, starting at body offset 26. readLength checks each
 * prefix, so a packet that is too short or inconsistent throws IllegalArgumentException instead of
 * copying outside the arrays.
 */
package com.meltavex.qixunproject.socket.dbmaster;

import com.meltavex.qixunproject.socket.datatype.socketDataConv;

public class NotifyContext {

	public static final int noti_type_read = 1;			//已读
	public static final int noti_type_no_read = 0;		//未读
	public static final int noti_type_sure = 2;			//确认
	public static final int noti_type_cancle = 3;		//拒绝
	public static final int noti_type_cancle_no = 4;	//删除依赖
	public static final int noti_type_no = 5;			//无需登入
	
	public long uid;					//当前登录用户ID
	public long tid;					//发送消息的人员id
	public int communityId;				//社区id
	public int relatePartId;					//成员id
	public String msgFuncType;			//消息功能分类
	public String msgName;				//消息标题
	public String jumpType;				//跳转页面类型
	public String fname;				//来至用户名
	public String msg;          		//消息内容
	public int msgType;					//消息分类
	public long _id;					//消息内容ID
	/**
	 * Four-byte value read just after _id; SingleContext packets have no such field.
	 */
	public long relatedID;				
	public String stime;        		//消息发送时间
	public String flogo;				//小图标，用于显示缩略图
	public String communityName;		//社区名称
	public String communityIconUrl;		//社区logo

	public int state;					// 0:未读	1：已读	2：确认	3：取消
	
	public NotifyContext(){}
	
	public NotifyContext(byte[] packet){
		short msgSize = socketDataConv.byte2short(packet, 81);
		// Keeps the copy of msgSize bytes from offset 83 inside packet. With the 1024-byte read
		// buffer, msgSize can be at most 941.
		if (msgSize < 0 || msgSize > packet.length - 83) {
			throw new IllegalArgumentException("invalid packet length: " + msgSize);
		}
		// data holds only the body, so body offset 0 is packet offset 83 and body offset 26 is
		// packet offset 109.
		byte [] data = new byte[msgSize];
		socketDataConv.arrcpy(data, packet, 0, 83, msgSize);
		
		// Fixed fields are read straight from packet: tid(4), msgType(2), _id(4), relatedID(4),
		// time(4), communityId(4), relatePartId(4). Together they are 26 bytes, ending at
		// packet[109].
		tid = socketDataConv.byte2int(packet, 83);
		int pos = 83 + 4;
		msgType = socketDataConv.byte2short(packet, pos);
		pos+=2;
		_id = socketDataConv.byte2int(packet, pos);
		pos+=4;
		relatedID = socketDataConv.byte2int(packet, pos);
		pos+=4;
		// The packet holds seconds, and multiplying as a long gives milliseconds without int
		// overflow, so 60 becomes "60000".
		long time=socketDataConv.byte2int(packet, pos);
		time*=1000;
		stime =  String.valueOf(time);
		pos+=4;
		communityId = socketDataConv.byte2int(packet, pos);
		pos+=4;
		relatePartId = socketDataConv.byte2int(packet, pos);
		
		// 变长字段：每项为2字节长度加内容
		int offset = 26;
		// Each variable field is a two-byte length followed by that many bytes, read in this fixed
		// order: msgFuncType, msgName, jumpType, fname, msg, flogo, communityName,
		// communityIconUrl. If the first length at offset 26 is 5, the content is bytes 28 to 32
		// and the next length sits at 33.
		short fieldLen = readLength(data, offset);
		offset += 2;
		byte[] fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		msgFuncType = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		msgName = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		jumpType = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		offset += fieldLen;
		fieldLen = readLength(data, offset);
		offset += 2;
		fieldBytes = new byte[fieldLen];
		socketDataConv.arrcpy(fieldBytes, data, 0, offset, fieldLen);
		fname = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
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
		flogo = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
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
		// No offset update follows the last field, so any body bytes after communityIconUrl are
		// ignored.
		communityIconUrl = socketDataConv.byte2string(fieldBytes, 0, fieldLen);
		
		String userHash= "";
		uid= Long.parseLong(userHash);
	}

	/**
	 * Checks one length prefix against the body: the offset must leave room for two bytes, and the
	 * length must be non-negative and fit in what remains. With a 40-byte body and offset 26, the
	 * largest accepted length is 40 - 26 - 2 = 12, and a length of 0 gives an empty string.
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

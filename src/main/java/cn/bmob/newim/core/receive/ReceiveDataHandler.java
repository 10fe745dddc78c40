/*
 * Reassembles length-prefixed packets from the chunks the async socket delivers and dispatches
 * each complete packet to a command handler. Each packet is a 4-byte length header followed by
 * that many bytes: 2 leading bytes, a 4-byte type id, a 4-byte request id, then the payload.
 * onDataAvailable walks each chunk and keeps any incomplete header or body in packetBuffer across
 * calls. Once a header is known it calls dispatchPacket, which either consumes one whole packet
 * and returns the count of chunk bytes left, or buffers the partial data and returns 0, ending the
 * loop.
 */
package cn.bmob.newim.core.receive;

import android.content.Context;

import cn.bmob.newim.core.BmobIMClient;
import cn.bmob.newim.core.command.CommandHandler;
import cn.bmob.newim.core.command.CommandType;
import cn.bmob.newim.core.protocol.SimplePacket;
import cn.bmob.newim.core.protocol.command.Command;
import cn.bmob.newim.core.protocol.command.CommandManager;
import cn.bmob.newim.core.router.CommandRouter;
import cn.bmob.newim.core.router.CommandRouterHolder;
import cn.bmob.newim.core.router.IMUtils;
import cn.bmob.newim.util.IMLogger;

import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

/**
 * This class will parse the packet from iMServer
 */
public final class ReceiveDataHandler implements DataCallback {

	//包头缓冲，包头为4个字节
	private final byte[] headerBuffer = new byte[4];

	/**
	 * Holds the bytes of a packet that is not yet complete, their count and, once known, the
	 * decoded length, and carries them from one call to the next.
	 */
	private final PacketBuffer packetBuffer = new PacketBuffer();

	private Context context;

	private AsyncNetworkSocket socket;

	private CommandManager commandManager;

	private final CommandRouter commandRouter = CommandRouterHolder.getRouter();

	/**
	 * 根据上下文和socket实例来创建本接收器
	 */
	public ReceiveDataHandler(Context context, final AsyncNetworkSocket socket) {
		this.socket = socket;
		this.context = context;
		commandManager = CommandManager.getInstance(context);
	}

	@Override
	public final void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
		try {
			int pos = 0;
			InetSocketAddress addr = socket.getRemoteAddress();
			commandRouter.register(addr, socket);
			//字节数组
			byte[] bytes = bb.getAllByteArray();
			int remainingLen = bytes.length;
			//本次收到的总长度
			int receivedLen = bytes.length;
			// pos is the first unconsumed byte of this chunk; after each dispatch it is recomputed
			// as receivedLen minus the bytes dispatchPacket reports as left.
			while (remainingLen > 0) {
				int containLen = packetBuffer.getDataLength();//缓存中已有的数据长度
				if (containLen > 0) {//已收到部分数据，然后再把不完整的包头信息补齐
					if (containLen <= 3) {//已收到的数据不足4个字节
						if (containLen + remainingLen < 4) {//加上新数据仍不足4个字节，一起缓存
							byte[] header = Arrays.copyOf(packetBuffer.getData(), containLen + remainingLen);
							System.arraycopy(bytes, pos, header, containLen, remainingLen);
							packetBuffer.setData(header);
							packetBuffer.setDataLength(header.length);
							return;
						}
						//用缓存的字节和新数据的前几个字节补齐包头
						IMLogger.debug("接收不足3个字节:" + packetBuffer.getData().length);
						// Builds the header from the buffered bytes first and the new bytes after;
						// for example, with 3 buffered bytes the fourth header byte is bytes[0].
						for (int i = 0; i < 4; i++) headerBuffer[i] = i < containLen ? packetBuffer.getData()[i] : bytes[i - containLen];

						//预计完整的包大小：PacketLength
						int packetLength = IMUtils.bytesToInt(headerBuffer);
						packetBuffer.setPacketLength(packetLength);
						remainingLen = dispatchPacket(addr, remainingLen, containLen, packetLength, pos, bytes);
						pos = receivedLen - remainingLen;
					} else {
						//已经至少接收到了4个字节了，直接拿到packetLength长度即可
						int packetLength = packetBuffer.getPacketLength();
						IMLogger.debug("已经接收了4个以上的字节:" + packetLength);
						// The new-packet branch below never stores packetLength when a body stays
						// partial, so a non-positive value means the length must be re-read from
						// the first 4 buffered bytes.
						if (packetLength <= 0) {
							//从缓存中取出包头
							headerBuffer[0] = packetBuffer.getData()[0];
							headerBuffer[1] = packetBuffer.getData()[1];
							headerBuffer[2] = packetBuffer.getData()[2];
							headerBuffer[3] = packetBuffer.getData()[3];

							//预计完整的包大小：PacketLength
							packetLength = IMUtils.bytesToInt(headerBuffer);
							IMLogger.debug("包长度不足1：" + packetLength);
							packetBuffer.setPacketLength(packetLength);
						}
						remainingLen = dispatchPacket(addr, remainingLen, containLen, packetLength, pos, bytes);
						pos = receivedLen - remainingLen;
					}

				} else {//之前的旧包数据已经解析完毕了，这一轮直接解析新包
					// Fewer than 4 bytes cannot yield a length, so they are saved and the next
					// call completes the header through the containLen <= 3 branch.
					if (remainingLen < 4) {//有新包，但是至少必须4个字节才能解析长度，否则只保存收到的数据
						packetBuffer.setDataLength(remainingLen);
						packetBuffer.setData(Arrays.copyOfRange(bytes, pos, receivedLen));
						return;
					}
					//解析
					headerBuffer[0] = bytes[pos];
					headerBuffer[1] = bytes[pos + 1];
					headerBuffer[2] = bytes[pos + 2];
					headerBuffer[3] = bytes[pos + 3];

					//预计完整的包大小：PacketLength
					int packetLength = IMUtils.bytesToInt(headerBuffer);
					remainingLen = dispatchPacket(addr, remainingLen, 0, packetLength, pos, bytes);
					pos = receivedLen - remainingLen;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any error, including an invalid length, the buffer is discarded and the rest of
			// this chunk is dropped, so the next chunk is parsed as the start of a new packet.
			packetBuffer.reset();
			IMLogger.error("BTPReceiveDataHandler 异常：" + e.getMessage());
		}
	}

	/**
	 * 分派指令包给具体的处理类，返回剩余未处理的字节数
	 */
	private int dispatchPacket(SocketAddress addr, int remainingLen, int containLen, int packetLength, int pos, byte[] bytes) {
		int leftoverLen = 0;
		// The length counts only the bytes after the 4-byte header, so it must cover the 2 leading
		// bytes, the type id and the request id (10 bytes in all); a smaller value resets the
		// buffer and throws.
		if (packetLength < 2 + 4 + 4) {
			//包长度至少包含指令、类型和请求id
			packetBuffer.reset();
			throw new IllegalStateException("invalid packet length: " + packetLength);
		}
		// A whole packet needs packetLength bytes plus the 4 header bytes, taken from the buffer
		// and the chunk together; the sums use long so that a huge declared length cannot overflow
		// into a false match.
		if ((long) remainingLen + containLen >= (long) packetLength + 4) {
			byte[] packetBytes = new byte[packetLength];
			// If the buffer holds the header plus some body, the body comes from the buffer past
			// index 4 and then from the chunk at pos. Otherwise the chunk still holds 4 -
			// containLen header bytes, which are skipped; for example, containLen 2 starts the
			// body at pos + 2.
			if (containLen > 4) {//缓存中已有超过包头长度的数据，先拷贝缓存中包头之后的部分
				byte[] cachedBytes = packetBuffer.getData();
				for (int bufferIndex = 0; bufferIndex < containLen - 4; bufferIndex++) {
					packetBytes[bufferIndex] = cachedBytes[bufferIndex + 4];
				}
				for (int bufferIndex = 0; bufferIndex < packetLength - containLen + 4; bufferIndex++) {
					packetBytes[bufferIndex + containLen - 4] = bytes[bufferIndex + pos];
				}
			} else {
				for (int bufferIndex = 0; bufferIndex < packetLength; bufferIndex++) {
					packetBytes[bufferIndex] = bytes[bufferIndex + pos + 4 - containLen];
				}
			}


			byte[] typeIdBuffer = new byte[4];
			typeIdBuffer[0] = packetBytes[2];
			typeIdBuffer[1] = packetBytes[3];
			typeIdBuffer[2] = packetBytes[4];
			typeIdBuffer[3] = packetBytes[5];

			byte[] requestIdBuffer = new byte[4];
			requestIdBuffer[0] = packetBytes[6];
			requestIdBuffer[1] = packetBytes[7];
			requestIdBuffer[2] = packetBytes[8];
			requestIdBuffer[3] = packetBytes[9];

			int typeId = IMUtils.bytesToInt(typeIdBuffer);
			int requestId = IMUtils.bytesToInt(requestIdBuffer);

			byte[] dataBytes = new byte[packetBytes.length - 2 - 4 - 4];
			for (int bufferIndex = 0; bufferIndex < packetBytes.length - 2 - 4 - 4; bufferIndex++) {
				dataBytes[bufferIndex] = packetBytes[bufferIndex + 2 + 4 + 4];
			}

			SimplePacket messagePacket = new SimplePacket((short) requestId, CommandType.fromValue(typeId), dataBytes);

			//获取一个命令
			CommandHandler handler = commandRouter.getHandler(addr, requestId);
			if (handler == null) {
				handler = commandRouter.createHandler(addr, requestId, CommandType.fromValue(typeId));
			}
			//获取requestId对应的请求
			Command request = commandManager.getCommandById(requestId);
			//没有对应的请求时新建一个
			if (request == null) {
				request = new Command((short)requestId,CommandType.fromValue(typeId), null);
			}
			request.setPacket(messagePacket);
			//处理具体指令
			handler.handle(context, socket, request);
			//处理完成就移除命令
			commandRouter.removeHandler(addr,handler.getCommandId());
			//处理完成就移除requestId
			BmobIMClient.getInstance().requestManager.removeCommand(requestId);
			packetBuffer.reset();
			// Counts the chunk bytes beyond this packet; for example, 30 new bytes, none buffered
			// and packetLength 20 leave 30 + 0 - 20 - 4 = 6 for the next pass of the loop.
			leftoverLen = remainingLen + containLen - packetLength - 4;

		} else {
			// Not enough data yet: the buffered and new bytes are joined in the buffer and 0 is
			// returned, which ends the loop until more data arrives.
			IMLogger.debug("不足一个完整数据包..." + remainingLen + "," + containLen);
			byte[] tmpBytes = new byte[remainingLen + containLen];
			if (containLen > 0) {//已收到部分数据
				byte[] buff = packetBuffer.getData();
				for (int i = 0; i < containLen; i++) {
					tmpBytes[i] = buff[i];
				}
			}
			//将剩余的字节数装入bytes
			for (int i = 0; i < remainingLen; i++) {
				tmpBytes[i + containLen] = bytes[i + pos];
			}
			packetBuffer.setData(tmpBytes);
			packetBuffer.setDataLength(tmpBytes.length);
		}
		return leftoverLen;
	}
}

/*
 * Finds a device's IP address by multicasting a fixed search frame on the local network and
 * waiting for a matching reply. excEchoPing first builds and starts an EchoPingReceiver bound to
 * the listening port. It then starts a separate thread that sends the frame through
 * sendEchonetBroadcast, and finally blocks until the receiver thread ends. USE_PACKET_DATA_NO
 * selects the same row of both the send table and the reply check table, so each frame is paired
 * with its expected reply. The address or an error string reaches the ICallback from the receiver
 * thread.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

import org.json.JSONArray;
import org.json.JSONException;

public class EchoPing {
	private static final String TAG = "EchoPing";

	/** multicast port number */
	private static final int MULTICAST_PORT = 3610;

	/** multicast address */
	private static final byte[] MULTICAST_ADDRESS = {(byte) 224, 0, 23, 0};
	
	/** system property naming the local interface address the search is sent and joined on */
	public static final String INTERFACE_PROPERTY = "echoping.interface";

	/** default timeout */
	private static final int DEFAULT_TIMEOUT = 3000;
	
	/** default retry */
	private static final int DEFAULT_RETRY = 65;
	
	/** default-send-data */
	private static final byte DEFAULT_SEND_DATA[][] = {
		{										// 0:検索用電文作成
			(byte)0x10, (byte)0x81, (byte)0x12, (byte)0x34,
			(byte)0x0e, (byte)0xf0, (byte)0x01,
			(byte)0x05, (byte)0xff, (byte)0x01,
			(byte)0x62, (byte)0x01, (byte)0x83, (byte)0x00
		},
		{										// 1:検索用電文作成(ST03再接続用)
			(byte)0x10, (byte)0x82, (byte)0x12, (byte)0x34,
			(byte)0x00, (byte)0x0e, (byte)0x00, (byte)0x01,
			(byte)0x0e, (byte)0xf0, (byte)0x01,
			(byte)0x05, (byte)0xff, (byte)0x01,
			(byte)0x62, (byte)0x01, (byte)0x01, (byte)0x00
		}
	};
	
	/** 受信データ照合用電文データ(0の部分は比較しない) */
	private static final byte RECV_DATA_FOR_CHECK[][] = {
		{
			(byte)0x10, (byte)0x81, (byte)0x00, (byte)0x00,
			(byte)0x05, (byte)0xff, (byte)0x01,
			(byte)0x0e, (byte)0xf0, (byte)0x01,
			(byte)0x72, (byte)0x01, (byte)0x83, (byte)0x11,
			(byte)0xfe, (byte)0x00, (byte)0x00,	(byte)0x06,
			(byte)0x00, (byte)0x00, (byte)0x00,	(byte)0x00,
			(byte)0x00, (byte)0xff,	(byte)0xfe, (byte)0x00,
			(byte)0x00, (byte)0x00,	(byte)0x05, (byte)0xff,
			(byte)0x01,
		},
		{										// ST03再接続用電文データ
			(byte)0x10, (byte)0x82, (byte)0x12, (byte)0x34,
			(byte)0x00, (byte)0x0f, (byte)0x00, (byte)0x01,
			(byte)0x05, (byte)0xff, (byte)0x01,
			(byte)0x0e, (byte)0xf0, (byte)0x01,
			(byte)0x72, (byte)0x01, (byte)0x01, (byte)0x01,
			(byte)0x30
		},
	};

	/** 使用する配列の添字 */
	private static final int USE_PACKET_DATA_NO = 1;

	/**
	 * Starts ping.
	 *
	 * @param action Ping Action ["getIP":IPアドレス取得]
	 * @param args 引数 [タイムアウト(ms), 最大受信回数]
	 * @param callback 結果通知先
	 * @return ping動作結果
	 * @throws JSONException JSON例外
	 */
	public boolean excEchoPing(String action, JSONArray args, ICallback callback)
		throws JSONException 
	{
		Log.d(TAG, "execute EchoPing : " + action);

		// Any other action returns false and makes no callback.
		if (action.equals("getIP")) {
			try {
				// The receiver is bound before the send starts, so a fast reply cannot arrive
				// before anything is listening. A bind failure throws here and is reported as bind
				// error.
				EchoPingReceiver receiver = createReceiver(callback, args, RECV_DATA_FOR_CHECK[USE_PACKET_DATA_NO]);
				receiver.start();
				
				// A failed send is only logged inside sendEchonetBroadcast, so the caller learns
				// of it as a timeout from the receiver.
				class SenderThread extends Thread {
					public SenderThread() {
						this.setName("EchoPingSenderThread");
					}
					
					public void run() {
						EchoPing.sendEchonetBroadcast(DEFAULT_SEND_DATA[USE_PACKET_DATA_NO]);
						Log.d(TAG, "ブロードキャスト送信完了[" + this.getName() + "]");
					}
				}
				// スレッド生成
				SenderThread sender = new SenderThread();
				// 送信スレッドスタート
				sender.start();
				
				// 受信スレッドの終了待ち
				receiver.join();
				
				Log.d(TAG, "END");
				
			} catch (SocketException e) {
				Log.e(TAG, "bind error", e);
				callback.onError("bind error");
				return false;
			} catch (InterruptedException e) {
				// An interrupted wait does not stop the receiver thread, so the callback can get
				// this error and later also the receiver's own result.
				Log.e(TAG, "join error", e);
				callback.onError("join error");
				return false;
			}
		} else {
			return false;
		}
			
		// True means only that the search ran to its end; the found address or a timeout still
		// arrives through the callback.
		return true;
	}
	
	/**
	 * 受信スレッドを生成する.
	 *
	 * @param callback callback
	 * @param args 引数
	 * @param checkData 受信データ照合用電文
	 * @return thread
	 * @throws JSONException 
	 * @throws SocketException 
	 */
	private static EchoPingReceiver createReceiver(ICallback callback, JSONArray args, byte[] checkData) 
		throws JSONException, SocketException
	{
		// 応答確認待ちするのにかかる時間(ms単位)
		int timeout = DEFAULT_TIMEOUT;
		// args are optional and read by position. [] gives 3000 ms and 65 receives, [5000] changes
		// only the timeout, and [5000, 10] sets both. A value that is not an integer throws
		// JSONException out of excEchoPing.
		if (args.length() >= 1) {
			timeout = args.getInt(0);
		}
		//	最大受信回数
		int retry = DEFAULT_RETRY;
		if (args.length() >= 2) {
			retry = args.getInt(1);
		}
		return new EchoPingReceiver(callback, timeout, retry, checkData);
	}	

	/**
	 * 電文をマルチキャストで送信する
	 */
	private static void sendEchonetBroadcast(byte[] data) {

		Log.d(TAG, "sendEchonetBroadcast");
		
		try {
			Log.d(TAG, "created packet : " + NumberUtilities.toHexString(data, " "));
			// create multicast address
			InetAddress multicastAddr = InetAddress.getByAddress(MULTICAST_ADDRESS);
			// create data packet
			DatagramPacket dp = new DatagramPacket(data, data.length, multicastAddr, MULTICAST_PORT);
			// send packet by multicast
			MulticastSocket ms = new MulticastSocket();
			try {
				// When the echoping.interface system property holds an address, the frame leaves
				// through that local interface; otherwise the system picks one.
				String localInterface = System.getProperty(INTERFACE_PROPERTY);
				if (localInterface != null) {
					ms.setInterface(InetAddress.getByName(localInterface));
				}
				// need to join when multicast send also.
				ms.joinGroup(multicastAddr);
				ms.send(dp);
				ms.leaveGroup(multicastAddr);
			} finally {
				// The socket is closed even if the join, the send or the leave fails.
				ms.close();
			}
		} catch (IOException ioe) {
			Log.e(TAG, ioe.getMessage(), ioe);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}

/*
 * Listens on the search port for one reply that matches a byte pattern, and reports the sender's
 * address. The constructor binds the socket, so it must succeed before start is called. run then
 * loops in recvExpectData, which discards packets that isExpectData rejects, and passes the sender
 * address through getAddrString to the callback. Outcomes go out through onResult or onError, and
 * the socket is closed when run ends.
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class EchoPingReceiver extends Thread{
	private static final String TAG = "EchoPing";

	/** multicast port number */
	private static final int MULTICAST_PORT = 3610;
	
	/** udp max size */
	private static final int UDP_BUFFER_SIZE = 1500;
	
	/** 応答確認待ちするのにかかる時間(ms単位) */
	private final int allTimeout;
	
	/** 最大受信回数 */
	private final int recvRetry;
	
	/**
	 * result callback function.
	 */
	private final ICallback callbackContext;

	private final byte[] checkData;
	
	private DatagramSocket dgramSocket;
	
	public EchoPingReceiver(ICallback callback, int timeout, int retry, byte[] checkData) throws SocketException {
		callbackContext = callback;
		allTimeout 		= timeout;
		recvRetry 		= retry;
		this.checkData	= checkData;

		// The socket is created unbound so that address reuse can be switched on before binding.
		// This lets the bind share the port with other sockets that also allow reuse.
		dgramSocket 	= new DatagramSocket(null);
		dgramSocket.setReuseAddress(true);
		try {
			// Binds to the wildcard address, so replies arriving on any local interface are
			// received.
			dgramSocket.bind(new InetSocketAddress(MULTICAST_PORT));
		} catch (SocketException e) {
			// closed as a socket bound at creation would be, so a failed search holds no port
			dgramSocket.close();
			throw e;
		}

		// timeout
		dgramSocket.setSoTimeout(allTimeout);		
	}
	
	@Override
	public void run() {
		Log.d(TAG, "receive start");
		
		try {	
			byte[] buffer = new byte[UDP_BUFFER_SIZE];
			//データサイズを指定してデータグラムパケットを作成する
			DatagramPacket dgPacket = new DatagramPacket(buffer, buffer.length);
			
			// size and timeout for invalid data. 
			recvExpectData(dgPacket);
			InetAddress addr = dgPacket.getAddress();
			String addrStr = getAddrString(addr);
			
			// Called on this receiver thread, not on the UI thread.
			callbackContext.onResult(addrStr);

			Log.d(TAG, "SUCCESS");

		} catch (SocketTimeoutException e) {
			Log.e(TAG, "SocketTimeoutException",e);
			callbackContext.onError("timeout");
		} catch (PortUnreachableException e) {
			Log.e(TAG, "PortUnreachableException",e);
			callbackContext.onError("unreachable");
			
		} catch (IOException e) {
			Log.e(TAG, "IOException", e);
			callbackContext.onError("io error");
			
		} catch (Exception e) {
			// Also reached when getAddrString rejects a missing sender address.
			Log.e(TAG, "Exception", e);
			callbackContext.onError("can't get ip address");
			
		} finally {
			// ソケットを解放する
			dgramSocket.close();
			dgramSocket = null;
		}
	}
	
	/**
	 * 期待値と一致するデータを受信するまでループする
	 *
	 * @param dp 受信パケット
	 * @throws SocketTimeoutException 時間以内に受信完了しなければ例外
	 * @throws IOException IOException
	 */
	private void recvExpectData(DatagramPacket dp) 
		throws SocketTimeoutException, IOException
	{
		// Two limits apply. Each receive waits at most allTimeout ms, and after a rejected packet
		// the loop stops once more than allTimeout ms have passed in total or recvRetry packets
		// have been taken. With 3000 ms and 65, three stray packets spread over 3100 ms end the
		// search. A recvRetry of 0 or less fails at once. Both ends throw SocketTimeoutException,
		// which run reports as timeout.
		long start = System.currentTimeMillis();
		for (int i = 0; i < recvRetry; i++) {
			dgramSocket.receive(dp);
			if (isExpectData(dp)) {
				return;
			}
			Log.e(TAG, "recv invalid data");
			if (System.currentTimeMillis() - start > allTimeout) {
				break;
			}
		}
		throw new SocketTimeoutException("retry over");
	}	
	
	/**
	 * アドレスの文字列表現を取得する。
	 * @param addr addr
	 * @return addrString
	 * @throws IllegalArgumentException IllegalArgumentException
	 */
	private static String getAddrString(InetAddress addr) throws IllegalArgumentException {
		if (addr == null) {
			throw new IllegalArgumentException("address is null");
		}
		
		String addrString = addr.getHostAddress();
		
		if (addrString == null) {
			throw new IllegalArgumentException("address is null");
		}
		
		return addrString;
	}	
	
	/**
	 * 受信データ確認
	 *
	 * @param receData 受信データ
	 * @return 照合データと一致すればtrue
	 */
	private boolean isExpectData(DatagramPacket receData) {
		int recvLen = receData.getLength();
		// The length must match exactly, so with a 19-byte pattern a 20-byte reply is rejected
		// before any byte is compared.
		if (recvLen != checkData.length){
			return false;
		}
		
		// 照合データと受信データで一致しない部分を確認
		byte[] recvData = receData.getData();
		
		Log.d(TAG, "DUMP = " + NumberUtilities.toHexString(recvData, 0, recvLen, " "));

		int len = checkData.length;
		for (int i = 0; i < len; i++) {
			// 照合データで0の部分は比較を行わない
			if (checkData[i] == (byte)0x00) {
				continue;
			}
			
			// 一致しない場合はエラー
			if (checkData[i] != recvData[i]) {
				return false;
			}
		}
		
		return true;
	}	
}

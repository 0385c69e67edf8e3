/*
 * Tests the activity's echoPing search under Robolectric. setUp pins the search to the loopback
 * interface and brings up the activity. controllerReplies plays the controller from a background
 * thread that sends hex-decoded UDP packets to port 3610 on loopback. Each test starts any reply
 * thread before calling echoPing, then uses pageCall to see which page callback the search
 * produced: onGetIpSuccess with an address, or onGetIpError('timeout').
 */
package jp.co.LorlaLin.MitsubishiHEMS.ST03PhoneB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class EchoPingTest {
	/** The controller's reply that RECV_DATA_FOR_CHECK[USE_PACKET_DATA_NO] expects. */
	private static final String REPLY = "10821234000F000105FF010EF0017201010130";

	private HemsST03_SP activity;

	@Before
	public void setUp() {
		// keeps the search on this machine's loopback interface
		System.setProperty(EchoPing.INTERFACE_PROPERTY, "127.0.0.1");
		// setup() runs the lifecycle up to a resumed, visible activity, so the WebView exists
		// before any test starts a search.
		activity = Robolectric.buildActivity(HemsST03_SP.class).setup().get();
	}

	/** Plays the controller: sends these replies to the search's port while it waits. */
	private static Thread controllerReplies(final String... replies) {
		Thread thread = new Thread(() -> {
			try (DatagramSocket socket = new DatagramSocket()) {
				// The pause gives echoPing time to start listening; a packet sent before that
				// would find no one to receive it.
				Thread.sleep(500);
				for (String reply : replies) {
					byte[] data = NumberUtilities.toHexBytes(reply);
					socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 3610));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		thread.start();
		return thread;
	}

	private String pageCall() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void theControllersReplyGivesItsAddress() throws Exception {
		controllerReplies(REPLY);
		// echoPing returns true here and also when the search times out, so its result tells only
		// whether the command was accepted.
		assertTrue(activity.echoPing("getIP", 3000, 10));
		assertEquals("javascript:window.myCls.onGetIpSuccess('127.0.0.1');", pageCall());
	}

	@Test
	public void noReplyIsATimeout() throws Exception {
		assertTrue(activity.echoPing("getIP", 300, 10));
		assertEquals("javascript:window.myCls.onGetIpError('timeout');", pageCall());
	}

	@Test
	public void repliesOfTheWrongLengthOrBytesAreNotTaken() throws Exception {
		// One reply has an extra byte and the other has one byte changed; since neither is taken,
		// the search ends in a timeout.
		controllerReplies(REPLY + "00", REPLY.replace("7201", "7301"));
		assertTrue(activity.echoPing("getIP", 3000, 2));
		assertEquals("javascript:window.myCls.onGetIpError('timeout');", pageCall());
	}

	@Test
	public void onlyGetIpIsSearched() throws Exception {
		assertFalse(activity.echoPing("ping", 300, 10));
	}
}

/*
 * Checks a UDP voice relay over loopback port 1234. Server.main is started once, on a daemon
 * thread, before any test runs. Each peer joins by sending "Connection" and waiting for
 * "Connected". The first test checks that the server forwards a datagram to every other joined
 * peer. The second test runs Client.main against the sound card stub, with its microphone and
 * speaker files set through system properties. It checks that the client sends the microphone
 * bytes out and writes whatever comes back to the speaker.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the client streams for good, so the server's test runs before it
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoiceChatTest{
	@BeforeClass
	public static void startServer() throws Exception{
		start(()->{
			Server.main(null);
			return null;
		});
		// Gives the server time to bind before the first connect; a datagram sent earlier would be
		// lost and the handshake would time out.
		Thread.sleep(500);
	}

	static void start(Callable<?> main){
		Thread thread=new Thread(()->{
			try{
				main.call();
			}catch(Exception e){
				e.printStackTrace();
			}
		});
		// Daemon threads let the JVM exit even while the server or client loops are still running.
		thread.setDaemon(true);
		thread.start();
	}

	static DatagramSocket connect() throws Exception{
		DatagramSocket socket=new DatagramSocket();
		// A lost reply fails with SocketTimeoutException after 5 seconds instead of hanging the
		// test.
		socket.setSoTimeout(5000);
		send(socket,"Connection");
		assertEquals("Connected",receive(socket));
		return socket;
	}

	static void send(DatagramSocket socket,String string) throws Exception{
		byte[] data=string.getBytes();
		socket.send(new DatagramPacket(data,data.length,InetAddress.getLoopbackAddress(),1234));
	}

	static String receive(DatagramSocket socket) throws Exception{
		// A longer datagram is cut to 4400 bytes, which is the size of the test's voice sample.
		DatagramPacket packet=new DatagramPacket(new byte[4400],4400);
		socket.receive(packet);
		return new String(packet.getData(),0,packet.getLength());
	}

	@Test
	public void relaysAudioToEveryOtherClientOnce() throws Exception{
		DatagramSocket a=connect(),b=connect(),c=connect();
		// Joining twice must not register c twice, which the single "next" that c receives below
		// confirms.
		send(c,"Connection");
		assertEquals("Connected",receive(c));
		send(a,"audio");
		assertEquals("audio",receive(b));
		assertEquals("audio",receive(c));
		send(b,"next");
		// a never got its own audio back, and c got it once
		assertEquals("next",receive(a));
		assertEquals("next",receive(c));
	}

	@Test(timeout=5000)
	public void streamsMicrophoneAndPlaysWhatComesBack() throws Exception{
		DatagramSocket peer=connect();
		File mic=File.createTempFile("mic",".raw"),speaker=File.createTempFile("speaker",".raw");
		byte[] voice=new byte[4400];
		// Nonzero bytes tell the voice apart from the zero silence the stub plays once the file
		// runs out.
		Arrays.fill(voice,(byte)7);
		Files.write(mic.toPath(),voice);
		System.setProperty("mic",mic.getPath());
		System.setProperty("speaker",speaker.getPath());
		start(()->{
			Client.main(new String[]{"127.0.0.1","1235"});
			return null;
		});
		assertArrayEquals(voice,receive(peer).getBytes());
		send(peer,"heard");
		// The test's 5000 ms timeout bounds this poll while the stub appends to the speaker file.
		while(speaker.length()==0){
			Thread.sleep(10);
		}
		assertEquals("heard",new String(Files.readAllBytes(speaker.toPath())));
	}
}

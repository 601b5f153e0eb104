/*
 * Joins a UDP voice relay and then streams audio both ways through one socket. It sends
 * "Connection" to port 1234 of the host in arg[0], with the local port from arg[1] or 1234 by
 * default, and blocks for one reply. On "Connected" it opens capture and playback lines in one
 * format and starts two endless threads that share the socket: one sends captured chunks, the
 * other plays received datagrams. Any other reply closes the socket and exits with status -1.
 */
package core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class Client{
	public static void main(String[] arg) throws Exception{
		DatagramSocket socket=new DatagramSocket(arg.length>1?Integer.parseInt(arg[1]):1234);
		InetAddress ip=InetAddress.getByName(arg.length>0?arg[0]:"203.0.113.10");
		
		byte[] cdata="Connection".getBytes();
		DatagramPacket cpacket=new DatagramPacket(cdata,cdata.length,ip,1234);
		socket.send(cpacket);
		cpacket=new DatagramPacket(cdata,cdata.length);
		socket.receive(cpacket);
		String string=new String(cpacket.getData(),0,cpacket.getLength());
		if(string.equals("Connected")){

			// 22000 samples per second of 16-bit signed little-endian mono is 44000 bytes per
			// second.
			AudioFormat format=new AudioFormat(22000,16,1,true,false);

			DataLine.Info iinfo=new DataLine.Info(TargetDataLine.class,format);
			TargetDataLine iline=(TargetDataLine)AudioSystem.getLine(iinfo);

			DataLine.Info oinfo=new DataLine.Info(SourceDataLine.class,format);
			SourceDataLine oline=(SourceDataLine)AudioSystem.getLine(oinfo);
			
			iline.open(format);
			iline.start();
			oline.open(format);
			oline.start();

			Thread input=new Thread(){
				public void run(){
					int numBytesRead=0;
					// Each read blocks until this fifth of the line's buffer is filled, so every
					// datagram carries that many bytes.
					byte[] data=new byte[iline.getBufferSize()/5];

					while(true){
						numBytesRead=iline.read(data,0,data.length);

						DatagramPacket packet=new DatagramPacket(data,numBytesRead,ip,1234);
						try{
							socket.send(packet);
						}catch(IOException e){
							e.printStackTrace();
						}
					}
				}
			};
			
			Thread output=new Thread(){
				public void run(){
					// A received datagram longer than this buffer is cut to its size by receive.
					byte[] data=new byte[oline.getBufferSize()/5];
					
					while(true){
						DatagramPacket packet=new DatagramPacket(data,data.length);
						try{
							socket.receive(packet);
						}catch(IOException e){
							e.printStackTrace();
						}
						oline.write(packet.getData(),0,packet.getLength());
					}
				}
			};

			input.start();
			output.start();
		}else{
			System.err.println("Unable to connect");
			socket.close();
			System.exit(-1);
		}
	}
}

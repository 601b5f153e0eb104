/*
 * Relays UDP datagrams on port 1234 in one blocking loop. A "Connection" message registers the
 * sender's address if it is new and is answered with "Connected". Any other datagram is forwarded
 * to every registered address except its sender. Registered addresses are never removed.
 */
package core;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class Server{
	public static void main(String[] arg) throws IOException{
		DatagramSocket socket=new DatagramSocket(1234);
		
		// One buffer serves every receive and relay. 4400 bytes is a tenth of a second of the
		// client's 44000-byte-per-second audio, and longer datagrams are truncated.
		byte[] data=new byte[4400];
		
		List<SocketAddress> addresses=new ArrayList<>();
		while(true){
			DatagramPacket packet=new DatagramPacket(data,data.length);
			socket.receive(packet);
			
			String string=new String(packet.getData(),0,packet.getLength());
			
			if(string.equals("Connection")){
				if(addresses.contains(packet.getSocketAddress())){
					System.out.println("Client-"+(addresses.indexOf(packet.getSocketAddress())+1)+" has connected");
				}else{
					System.out.println("Client-"+(addresses.size()+1)+" has connected");
					addresses.add(packet.getSocketAddress());
				}
				byte[] tdata="Connected".getBytes();
				packet=new DatagramPacket(tdata,tdata.length,packet.getSocketAddress());
				socket.send(packet);
			}else{
				// relay the audio to every client except its sender
				SocketAddress sender=packet.getSocketAddress();
				int length=packet.getLength();
				for(SocketAddress address:addresses){
					if(!sender.equals(address)){
						packet=new DatagramPacket(data,length,address);
						socket.send(packet);
					}
				}
			}
		}
	}
}

package com.RenmeNo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

/**
 * The datagrams sent to one address:port. A multicast address is joined; a unicast one, such as
 * 127.0.0.1, is read as it is.
 */
public class MulticastDataSource {
	/**
	 * Receive timeout, so that readers get the chance to check their own limits.
	 */
	private static final int TIMEOUT = 1000;
	private static final int MAX_DATAGRAM_LENGTH = 65536;

	private final InetAddress address;
	private final int port;
	private MulticastSocket socket = null;

	public MulticastDataSource(String address, int port) throws UnknownHostException {
		if (port < 0 || port > 0xFFFF)
			throw new IllegalArgumentException("port out of range: " + port);
		this.address = InetAddress.getByName(address);
		this.port = port;
	}

	public void attach() throws IOException {
		detach();
		MulticastSocket newSocket = new MulticastSocket(port);
		try {
			newSocket.setSoTimeout(TIMEOUT);
			if (address.isMulticastAddress())
				newSocket.joinGroup(address);
		} catch (IOException e) {
			newSocket.close();
			throw e;
		}
		socket = newSocket;
	}

	/**
	 * The next datagram, in a buffer of its own, or null when none came within the timeout or
	 * nothing is attached.
	 */
	public DatagramPacket readPacket() {
		if (socket == null)
			return null;
		DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_LENGTH], MAX_DATAGRAM_LENGTH);
		try {
			socket.receive(packet);
		} catch (IOException e) {
			return null;
		}
		return packet;
	}

	public void detach() {
		if (socket == null)
			return;
		if (address.isMulticastAddress()) {
			try {
				socket.leaveGroup(address);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket.close();
		socket = null;
	}
}

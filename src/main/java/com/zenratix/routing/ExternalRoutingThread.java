package com.zenratix.routing;

import com.zenratix.utils.RadiusRoutingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on one UDP port and only queues what arrives. Its own worker sends replies on this
 * same socket, so replies leave from the listening port.
 */
public class ExternalRoutingThread extends Thread {
	static Logger logger = LoggerFactory.getLogger(ExternalRoutingThread.class);
	private DatagramSocket socket;
	int portToListen;
	volatile boolean waitcontrol = true;
	RadiusRoutingWorkerThread rrwt;
	public ExternalRoutingThread(int portToListen) throws SocketException{
		super();
		this.portToListen = portToListen;
		this.socket = new DatagramSocket(portToListen);		
		waitcontrol = true;
		rrwt = new RadiusRoutingWorkerThread(socket);
	}

	public void run() {
		rrwt.start();
		while (waitcontrol) {
			try {
				
				// A new buffer for every packet, because the queued packet keeps pointing at this
				// array until the worker has read it.
				byte[] receiveData = new byte[4096];
				DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
				socket.receive(receivePacket);
				RadiusRoutingQueue.getInstance().push(receivePacket);

			} catch (Throwable e) {
				logger.error("Error in Routing Thread.", e);
			}

		}

		if (socket != null) {
			if (!socket.isClosed()) {
				socket.close();
			}
		}

	} // end of run

	public void stopListening() {
		// The loop sees the cleared flag only after the current receive returns.
		waitcontrol = false;
		rrwt.stopService();
	}
}

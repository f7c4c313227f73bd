/*
 * Consumer thread for RadiusRoutingQueue. It takes one packet at a time, looks up the shared
 * secret for the sender's address, has a RadiusRoutingRequestProcessor build the reply, and sends
 * that reply on the socket passed to its constructor.
 */
package com.zenratix.routing;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusRoutingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusRoutingWorkerThread extends Thread {
	static Logger logger = LoggerFactory.getLogger(RadiusRoutingWorkerThread.class);
	DatagramSocket workerSocket;
	volatile boolean waitControl = true;
	public RadiusRoutingWorkerThread(DatagramSocket p_workerSocket) {
		super("RRoutingWT");
		workerSocket = p_workerSocket;
	}

	public void run() {
		while (waitControl) {

			try {
				DatagramPacket packetToSend = null;
				
				DatagramPacket receivePacket = RadiusRoutingQueue.getInstance().pop();
				
				
				String senderIP = receivePacket.getAddress().getHostAddress();
				
				
				String sharedSecret = SharedSecret.getInstance().getSharedSecret(senderIP);
				// A sender with no configured shared secret gets no reply, and its packet is
				// dropped.
				if (sharedSecret == null) {
					
					logger.debug("NO SharedSecret Found for " + senderIP);
					continue;
				}
							
				// A new processor is made for each packet; it holds no fields, so it keeps nothing
				// between packets.
				RadiusRoutingRequestProcessor rarp = new RadiusRoutingRequestProcessor();
				packetToSend = rarp.processRoutingRequest(receivePacket, senderIP, sharedSecret);

				// A null reply means the request was malformed, and nothing is sent.
				if (packetToSend != null) {
					logger.debug("Sending reply to :"+packetToSend.getAddress().getHostAddress());
					workerSocket.send(packetToSend);
				}

			} catch (Exception io) {
				logger.error("Error in routing worker thread ", io);
			}
		}
	}

	public void stopService() {
		waitControl = false;
	}
}

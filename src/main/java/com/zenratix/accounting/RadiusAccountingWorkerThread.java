/*
 * Takes accounting datagrams off the shared queue and looks up the shared secret for each sender's
 * IP. It passes the packet to a new RadiusAccountingRequestProcessor and sends any reply on the
 * socket shared with the listening thread. Packets from senders with no shared secret are dropped
 * without a reply.
 */
package com.zenratix.accounting;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusAccountingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RadiusAccountingWorkerThread extends Thread {
	static Logger logger = LoggerFactory.getLogger(RadiusAccountingWorkerThread.class);
	DatagramSocket workerSocket;
	volatile boolean waitControl = true;
	int portToListen;

	public RadiusAccountingWorkerThread(DatagramSocket p_workerSocket) {
		super("RAcWT");
		this.workerSocket = p_workerSocket;
	}

	@Override
	public void run() {
		while (waitControl) {
			try {
				DatagramPacket packetToSend = null;
				logger.debug("Accounting Queue Size:" + RadiusAccountingQueue.getInstance().countItems());
				DatagramPacket receivePacket = RadiusAccountingQueue.getInstance().pop();
				String senderIP = receivePacket.getAddress().getHostAddress();
				String sharedSecret = SharedSecret.getInstance().getSharedSecret(senderIP);
				// An unknown sender gets no reply at all, and the loop moves on to the next queued
				// packet.
				if (sharedSecret == null) {
					logger.debug("NO SharedSecret Found for " + senderIP);
					continue;
				}
				RadiusAccountingRequestProcessor rarp = new RadiusAccountingRequestProcessor();
				packetToSend = rarp.processAccountingRequest(receivePacket, senderIP, sharedSecret);
				// A null result from the processor means no reply is sent for this packet.
				if (packetToSend != null) {
					logger.debug("Sending reply to :" + packetToSend.getAddress().getHostAddress());
					workerSocket.send(packetToSend);
				}
			} catch (Throwable io) {
				logger.error("Error in worker thread ", io);
			}
		}
	}
	public void stopService()
	{
		// The loop sees this only when its current iteration finishes, including any wait inside
		// pop.
		waitControl = false;
	}
}

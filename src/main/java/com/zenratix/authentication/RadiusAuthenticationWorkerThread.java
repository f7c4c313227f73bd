/*
 * Takes queued request packets one at a time, looks up the sender's shared secret, runs the
 * request processor and sends any reply through the socket it was given. Packets from senders with
 * no secret, or arriving while KeyProcessor reports status 0, are dropped without a reply.
 */
package com.zenratix.authentication;

import com.zenratix.SharedSecret;
import com.zenratix.utils.RadiusAuthenticationQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.KeyProcessor;

public class RadiusAuthenticationWorkerThread extends Thread
{
	static Logger logger = LoggerFactory.getLogger(RadiusAuthenticationWorkerThread.class);
	DatagramSocket workerSocket;
	volatile boolean waitControl = true;

	public RadiusAuthenticationWorkerThread(DatagramSocket p_workerSocket)
	{
		super("RAuthWT");
		workerSocket = p_workerSocket;
	}

	@Override
	public void run()
	{

		while (waitControl)
		{
			try
			{
				DatagramPacket packetToSend = null;
				DatagramPacket receivePacket = RadiusAuthenticationQueue.getInstance().pop();
				// The sender's IP string is the key for the secret lookup and is passed on to the
				// processor for its vendor-specific handling.
				String senderIP = receivePacket.getAddress().getHostAddress();

				String sharedSecret = SharedSecret.getInstance().getSharedSecret(senderIP);

				if (sharedSecret == null)
				{
					logger.debug("NO SharedSecret Found for " + senderIP);
					continue;
				}
				if (KeyProcessor.getStatus() == 0)
				{
					logger.error("UnAuthorized SMS server,  skipping  processing of calls");
					continue;
				}
				
				RadiusAuthenticationRequestProcessor rarp = new RadiusAuthenticationRequestProcessor();
				// A null result means the packet was malformed, so nothing is sent.
				packetToSend = rarp.processAuthenticationRequest(receivePacket, senderIP, sharedSecret);

				// send the reply to the requesting client
				if (packetToSend != null)
				{
					logger.debug("Sending reply to :" + packetToSend.getAddress().getHostAddress());
					workerSocket.send(packetToSend);
				}
			}
			catch (Exception io)
			{
				// Any exception, including parse errors thrown by the processor, is logged and
				// that request gets no reply; the loop then continues.
				logger.error("Error in worker thread ", io);
			}

		}
	}

	public void stopService()
	{
		// The flag is checked once per loop pass, so the thread stops only after the current pass
		// finishes.
		waitControl = false;
	}
}

/*
 * Listens for RADIUS authentication datagrams on one UDP port and pushes each one onto
 * RadiusAuthenticationQueue. A RadiusAuthenticationWorkerThread built on the same socket takes
 * packets off that queue and sends the replies. run starts the worker before receiving, and
 * stopListening clears the loop flags of both threads.
 */
package com.zenratix.authentication;

import com.zenratix.utils.RadiusAuthenticationQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationThread extends Thread
{
	static Logger logger = LoggerFactory.getLogger(AuthenticationThread.class);
	private DatagramSocket socket;
	int portToListen;
	volatile boolean waitcontrol = true;
	RadiusAuthenticationWorkerThread rwt;

	public AuthenticationThread(int portToListen) throws SocketException
	{
		this.portToListen = portToListen;
		// Binding here makes the constructor throw SocketException if the port is taken. The
		// worker gets this socket, so replies leave from the listening port.
		socket = new DatagramSocket(portToListen);
		waitcontrol = true;
		rwt = new RadiusAuthenticationWorkerThread(socket);
	}

	public void run()
	{
		rwt.start();
		while (waitcontrol)
		{
			try
			{
				// Each packet gets a fresh buffer because it is queued and read later on the
				// worker thread; reusing one buffer would overwrite requests still waiting.
				byte[] data = new byte[4096];
				DatagramPacket receivePacket = new DatagramPacket(data, data.length);
				socket.receive(receivePacket);
				RadiusAuthenticationQueue.getInstance().push(receivePacket);
			}
			catch (Throwable e)
			{
				// Catching Throwable keeps the listener running after any receive or queue error.
				logger.error("Error in Authentication Thread.", e);
			}
		}

		if (socket != null && !socket.isClosed())
		{
			socket.close();
		}
	}

	public void stopListening()
	{
		// The loop checks this flag only after the current receive returns, so the socket closes
		// after the next datagram or error.
		waitcontrol = false;
		rwt.stopService();
	}

}

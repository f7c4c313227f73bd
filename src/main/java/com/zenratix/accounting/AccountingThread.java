/*
 * Listens on a UDP port for accounting datagrams and pushes each one onto the shared
 * RadiusAccountingQueue. It starts a worker thread that drains the queue and sends replies on this
 * same socket. stopListening clears the loop flag and stops the worker.
 */
package com.zenratix.accounting;

import com.zenratix.utils.RadiusAccountingQueue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountingThread extends Thread {
	static Logger logger = LoggerFactory.getLogger(AccountingThread.class);
	private DatagramSocket socket;
	int portToListen;

	/**
	 * Volatile so that a stopListening call from another thread is seen by the receive loop.
	 */
	volatile boolean waitcontrol = true;

	RadiusAccountingWorkerThread rwt;
	static RadiusFailedCallProcessorThread fcpt;

	public AccountingThread(int portToListen) throws SocketException {
		this.portToListen = portToListen;
		socket = new DatagramSocket(portToListen);
		waitcontrol = true;
		rwt = new RadiusAccountingWorkerThread(socket);
	}

	@Override
	public void run() {
		rwt.start();
		while (waitcontrol) {
			try {
				// Each packet gets its own buffer, because the queued packet keeps a reference to
				// its array until the worker reads it.
				byte[] data = new byte[4096];
				DatagramPacket receivePacket = new DatagramPacket(data, data.length);
				socket.receive(receivePacket);
				logger.debug("packet received at Accounting Port");

				RadiusAccountingQueue.getInstance().push(receivePacket);

			} catch (Throwable e) {
				logger.error("Error in Accounting Thread.", e);
			}
		}
		// The flag is checked only after receive returns, so the loop ends once the next packet
		// arrives after stopListening.
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}
	}

	public void stopListening() {
		waitcontrol = false;
		rwt.stopService();
	}

}

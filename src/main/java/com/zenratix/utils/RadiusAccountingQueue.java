/*
 * Process-wide bounded ring buffer of packets shared between threads. push blocks while the buffer
 * is full and pop blocks while it is empty, and the two wake each other through the instance
 * monitor.
 */
package com.zenratix.utils;

import java.net.DatagramPacket;

public class RadiusAccountingQueue {
	Object []data ;
	/**
	 * h is the slot last emptied and t the slot last filled. One slot always stays empty, so at
	 * most SIZE - 1 = 24999 packets are held.
	 */
	int h ;
	int t = 0;
	public final static int SIZE = 25000;
	protected static RadiusAccountingQueue queue = null;
	boolean m_isFull = false;
	
	protected RadiusAccountingQueue(){ 
		data = new Object[SIZE];
		h=0;
		m_isFull = false;
	}
	
	public static RadiusAccountingQueue getInstance(){
		if(queue == null) {
			makeQueue();
		}
		return queue;
	}

	private static synchronized void makeQueue(){
		if(queue == null) {
			queue = new RadiusAccountingQueue();
		}
	}
	

	public boolean isEmpty(){
		return (h==t);		
	}
	

	public  boolean isFull(){
		return ((t+1)%SIZE==h);
	}
	

	public synchronized void push(DatagramPacket packet){  
		while (isFull()) {
			m_isFull =true;
			try {
				wait();
			} catch (InterruptedException e) {
				;
			}
		}
		// Only a push into an empty buffer can have pop callers waiting, so notifyAll is sent only
		// then.
		if (isEmpty()) {
			notifyAll();
		}
		t = (t+1) % SIZE;
		
		data[t]=packet;
	}
	

	public synchronized DatagramPacket pop(){

		while (isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
				;
			}
		}
		if(m_isFull) {
			m_isFull = false;
			notifyAll();
		}
		h = (h+1) % SIZE;		
		Object ob = data[h];
		data[h]=null;
		return (DatagramPacket)ob;
	}
	
	/**
	 * Accounts for wrap-around; for example, h = 24998 and t = 1 gives 1 + 25000 - 24998 = 3
	 * items.
	 */
	public int countItems(){
		if(t >= h){
			return t-h;
		}else{
			return t+SIZE-h;
		}
	}
}

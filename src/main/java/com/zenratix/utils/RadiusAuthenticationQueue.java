package com.zenratix.utils;

import java.net.DatagramPacket;

/**
 * The same ring buffer as RadiusAccountingQueue, with one slot kept empty. h is the last slot
 * read, items sit in h+1..t, and it holds at most SIZE-1 (249) packets.
 */
public class RadiusAuthenticationQueue {
	Object []data ;
	int h ;
	int t = 0;
	public final static int SIZE = 250;
	protected static RadiusAuthenticationQueue queue = null;
	boolean m_isFull = false;
	
	protected RadiusAuthenticationQueue(){ 
		data = new Object[SIZE];
		h=0;
		m_isFull = false;
	}
	
	public static RadiusAuthenticationQueue getInstance(){
		if(queue == null) {
			makeQueue();
		}
		return queue;
	}

	private static synchronized void makeQueue(){
		if(queue == null) {
			queue = new RadiusAuthenticationQueue();
		}
	}
	
	/**
	* checks whether the queue is empty or not;
	*/
	public boolean isEmpty(){
		return (h==t);		
	}
	
	/**
	* checks whether the queue is full or not;
	*/
	public  boolean isFull(){
		return ((t+1)%SIZE==h);
	}
	
	/**
	* push an element into the queue;
	*/
	public synchronized void push(DatagramPacket packet){  
		while (isFull()) {
			// The flag tells pop that a producer may be waiting and needs a notifyAll.
			m_isFull =true;
			try {
				wait();
			} catch (InterruptedException e) {
				;
			}
		}
		// Wakes a pop waiting on an empty queue. Because the lock is held, the item is stored
		// before that pop runs.
		if (isEmpty()) {
			notifyAll();
		}
		t = (t+1) % SIZE;
		
		data[t]=packet;
	}
	
	/**
	* pop an element from the queue;
	*/

	public  synchronized DatagramPacket pop(){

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
		// h moves forward before the read because it points at the slot last consumed. The slot is
		// cleared so the packet is not held after use.
		h = (h+1) % SIZE;		
		Object ob = data[h];
		data[h]=null;
		return (DatagramPacket)ob;
	}
	
	/**
	 * For example, t=2 and h=248 give 2+250-248 = 4 items.
	 */
	public int countItems(){
		if(t >= h){
			return t-h;
		}else{
			return t+SIZE-h;
		}
	}
}

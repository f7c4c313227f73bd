/*
 * Provides a single shared circular buffer of DatagramPacket objects that blocks callers of push
 * when full and callers of pop when empty, using the same h/t index scheme and wait/notifyAll
 * handoff as the failed-calls queue. One slot always stays empty, so it holds at most 249 packets.
 */
package com.zenratix.utils;

import java.net.DatagramPacket;

public class RadiusRoutingQueue {
    /**
     * Typed as Object, so pop casts each entry back; only push writes entries, and it stores
     * DatagramPackets.
     */
    Object[] data = new Object[250];
    int h;
    int t = 0;
    public static final int SIZE = 250;
    boolean m_isFull;

    protected static RadiusRoutingQueue queue = null;

    protected RadiusRoutingQueue()
    {
        h = 0;
        m_isFull = false;
    }
    public static RadiusRoutingQueue getInstance(){
        if(queue == null)
            makeQueue();
        return queue;
    }

    private static synchronized void makeQueue()  {
        if (queue == null)
            queue = new RadiusRoutingQueue();
    }
    public boolean isEmpty()
    {
        return h == t;
    }

    public boolean isFull()
    {
        // With h = 0 the queue reports full at t = 249, holding 249 items.
        return (t + 1) % SIZE == h;
    }

    public synchronized void push(DatagramPacket packet)
    {
        while(isFull()){
            m_isFull=true;
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        // Wakes consumers blocked in pop before the first item lands; they run only after this
        // method releases the lock.
        if(isEmpty())notifyAll();
        t = (t + 1) % SIZE;
        data[t] = packet;
    }

    public synchronized DatagramPacket pop()
    {
        while(isEmpty()){
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        // Wakes producers only if one marked the queue full while waiting.
        if(m_isFull){
            m_isFull=false;
            notifyAll();
        }
        h = (h + 1) % SIZE;
        Object ob = data[h];
        data[h] = null;
        return (DatagramPacket)ob;
    }
    public int countItems(){
        if(t>=h)
            return t-h;
        // After t wraps, for example h = 248 and t = 1, the count is 1 + 250 - 248 = 3.
        return t+SIZE-h;
    }
}

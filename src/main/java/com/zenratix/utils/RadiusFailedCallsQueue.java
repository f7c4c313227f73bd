/*
 * Provides a single shared, fixed-size circular buffer of AccountingRequestDTO objects that blocks
 * producers when full and consumers when empty. push and pop synchronize on the queue instance and
 * use wait/notifyAll to hand control between threads. One slot always stays unused so that equal
 * indexes mean empty, which makes the usable capacity SIZE - 1.
 */
package com.zenratix.utils;

import com.zenratix.accounting.AccountingRequestDTO;

public class RadiusFailedCallsQueue {

    AccountingRequestDTO[] data = new AccountingRequestDTO[25000];
    /**
     * Index of the slot just before the oldest item; pop advances it first and then reads.
     */
    int h;
    /**
     * Index of the newest item; push advances it first and then writes, so slot 0 is first filled
     * only after the index wraps around.
     */
    int t = 0;
    public static final int SIZE = 25000;
    /**
     * Set while a pusher waits on a full queue, so that pop knows to wake it.
     */
    boolean m_isFull;

    protected static RadiusFailedCallsQueue queue = null;

    protected RadiusFailedCallsQueue()
    {
        h = 0;
        m_isFull = false;
    }
    public static RadiusFailedCallsQueue getInstance(){
        if(queue == null)
            makeQueue();
        return queue;
    }

    private static synchronized void makeQueue()  {
        if (queue == null)
            queue = new RadiusFailedCallsQueue();
    }
    public boolean isEmpty()
    {
        return h == t;
    }

    public boolean isFull()
    {
        // Full when advancing t would reach h. For example, with h = 0 the queue is full at t =
        // 24999, holding 24999 items.
        return (t + 1) % SIZE == h;
    }

    public synchronized void push(AccountingRequestDTO acctDTO)
    {
        // Interrupts are ignored and the loop waits again, so a push returns only after it stores
        // its item.
        while(isFull()){
            m_isFull=true;
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        // Wakes threads blocked in pop on an empty queue; they proceed once this method releases
        // the lock.
        if(isEmpty())notifyAll();
        t = (t + 1) % SIZE;
        data[t] = acctDTO;
    }

    public synchronized AccountingRequestDTO pop()
    {
        while(isEmpty()){
            try {
                wait();
            } catch (InterruptedException ex) {
            }
        }
        if(m_isFull){
            m_isFull=false;
            notifyAll();
        }
        h = (h + 1) % SIZE;
        AccountingRequestDTO ob = data[h];
        // Clearing the slot drops the queue's reference so the popped object does not stay
        // reachable from the array.
        data[h] = null;
        return ob;
    }
    public int countItems(){
        if(t>=h)
            return t-h;
        // Handles a t index that has wrapped past the end: with h = 24998 and t = 2 the count is 2
        // + 25000 - 24998 = 4.
        return t+SIZE-h;
    }
}

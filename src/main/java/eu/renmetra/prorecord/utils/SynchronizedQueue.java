package eu.renmetra.prorecord.utils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A bounded handoff of Integer values between threads. Both methods lock this instance, so wait
 * and notify pair up across put and get.
 */
public class SynchronizedQueue {
	
	Queue<Integer> bufor; 
	
	public SynchronizedQueue() {
		bufor = new LinkedList<Integer>();
	}
	
	/**
	 * Drains everything queued in one call. An interrupt while the queue is empty returns an empty
	 * array.
	 */
	public synchronized Integer[] get() { 
	    while (bufor.isEmpty()) { 
	        try {
	        	wait();
	        } catch (InterruptedException e) { break; }
	    } 
	    Integer ret[] = new Integer[bufor.size()];
	    int i=0;
	    while (!bufor.isEmpty()) {
	    	ret[i++] = bufor.poll();
	    }
	    //wake a producer waiting for free space
	    this.notify(); 
	    return ret; 
	    
	} 
	
	public synchronized void put(Integer n) { 
		//block the producer while the buffer holds more than 15 values
	    while(bufor.size() > 15) { 
	        try {
	        	wait();
	        }
	        catch (InterruptedException e){
	        	// An interrupted producer returns without queuing its value.
	        	return;
	        }
	    } 
	    bufor.add(n); 
	    this.notify(); 
	} 
}

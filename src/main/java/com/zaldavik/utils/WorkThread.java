package com.zaldavik.utils;

import java.util.ArrayList;

// runs queued tasks one after another on a background thread
public class WorkThread implements Runnable {
	private boolean mAlive = true;
	private boolean m_isRunning = false;
	private ArrayList<Runnable> mList = new ArrayList<Runnable>();
	
	public WorkThread() {
		Thread t = new Thread(this);
		t.start();
	}
	
	/**
	 * Queues the task and wakes the worker if it is waiting.
	 */
	public synchronized void pendingWorkTask(Runnable run) {
		mList.add(run);
		m_isRunning = true;
		notifyAll();
	}
	
	/**
	 * Clears the running flag once the queue is empty, so run() waits until pendingWorkTask sets
	 * it again and notifies.
	 */
	private synchronized boolean shouldRun() {
		if (mList.size() == 0)
			m_isRunning = false;
		return m_isRunning;
	}

	@Override
	public void run() {
		while(mAlive) {
			while (shouldRun()) {
				Runnable run;
				synchronized (this) {
					run = mList.remove(0);
				}
				try {
					run.run();
				} catch (Exception e) {
					// a failed task ends alone; the tasks after it still run
					System.out.println("WorkThread.run() task failed e= " + e);
					e.printStackTrace();
				}
			}
		
			// nothing to do
			synchronized (this) {
				while (m_isRunning == false) {
					try {
						wait();
					} catch (Exception e) {
						System.out.println("WorkThread.run() e= " + e);
					}
				}
			}
		}
	}
}

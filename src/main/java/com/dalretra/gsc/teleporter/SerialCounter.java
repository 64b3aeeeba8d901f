/*
 * Keeps an order's total, done and error counts, guarding each read and write with one
 * ReentrantLock so pool threads see consistent values. Each method locks, then unlocks in finally,
 * so an exception cannot leave the lock held.
 */
package com.dalretra.gsc.teleporter;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SerialCounter {
	
	int m_nCount;
	int m_nDone;
	int m_nErrors;
	
	private Lock lock = new ReentrantLock();

	public SerialCounter() {
		m_nCount = m_nDone = m_nErrors = 0;
	}
	
	public int getCount() {
		lock.lock();
		try {
			return m_nCount;
		} finally {
			lock.unlock();
		}
	}
	
	public void setCount(int count) {
		lock.lock();
		try {
			m_nCount = count;
		} finally {
			lock.unlock();
		}

	}

	public int getDone() {
		lock.lock();
		try {
			return m_nDone;
		} finally {
			lock.unlock();
		}
	}
	
	public void incrementDone() {
		lock.lock();
		try {
			m_nDone ++;
		} finally {
			lock.unlock();
		}

	}

	public int getErrors() {
		lock.lock();
		try {
			return m_nErrors;
		} finally {
			lock.unlock();
		}
	}
	
	public void incrementErrors() {
		lock.lock();
		try {
			m_nErrors ++;
		} finally {
			lock.unlock();
		}

	}
}

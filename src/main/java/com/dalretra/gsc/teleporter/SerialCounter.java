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
	
	synchronized public int getCount() {
		return m_nCount;
	}
	
	public void setCount(int count) {
		lock.lock();
		try {
			m_nCount = count;
		} finally {
			lock.unlock();
		}

	}

	synchronized public int getDone() {
		return m_nDone;
	}
	
	public void incrementDone() {
		lock.lock();
		try {
			m_nDone ++;
		} finally {
			lock.unlock();
		}

	}

	synchronized public int getErrors() {
		return m_nErrors;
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

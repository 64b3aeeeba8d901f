/*
 * Pool of random UUID strings handed out by pop and taken back by push, last returned first.
 */
package com.dalretra.gsc.teleporter;

import java.util.Stack;
import java.util.UUID;

public class UniqueSessionIDHolder {

	Stack<String> sessionStack = new Stack<String>();

	public UniqueSessionIDHolder() {
		initialize(5);
	}

	public UniqueSessionIDHolder(int nContexts) {
		initialize(nContexts);
	}

	protected void initialize(int nContexts) {

		// Each UUID is pushed twice, so the default 5 gives 10 entries and two consecutive pops
		// yield the same string.
		for (int i = 0; i < nContexts; i++) {
			String str = UUID.randomUUID().toString();
			sessionStack.push(str);
			sessionStack.push(str);
		}
	}

	public String getContext() {
		return sessionStack.pop();
	}

	public void returnContext(String strContext) {
		sessionStack.push(strContext);
	}

}

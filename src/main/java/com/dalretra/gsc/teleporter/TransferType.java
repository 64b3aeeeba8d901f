/*
 * Enum with one HTTP transfer kind carrying a per-constant rate limit in kilobytes per second that
 * callers set and read.
 */
package com.dalretra.gsc.teleporter;

public enum TransferType {
	DEFAULT {
		@Override
		public String toString() {
			return "HTTP";
		}
	};

	private static final String UNITS = "KBs";
	/**
	 * This is mutable state on the constant, so a set is seen by every user of DEFAULT; it starts
	 * at 0.
	 */
	private int maxRateKBytesPerSec = 0;

	public void setMaxRateKBytesPerSec(final int iRate) {
		maxRateKBytesPerSec = iRate;
	}

	public int getMaxRateKBytesPerSec() {
		return maxRateKBytesPerSec;
	}

	public static void main(String[] args) {
		// Alternate
		TransferType altType = TransferType.DEFAULT;
		printTransferType(altType);

	}

	private static void printTransferType(TransferType transferType) {
		System.out.printf("%s rate: %d %s", transferType, transferType
				.getMaxRateKBytesPerSec(), UNITS);
		System.out.println();
	}
}

/*
 * Waits on a CountDownLatch without a checked exception; on interrupt it logs and restores the
 * thread's interrupt flag.
 */
package jp.melvoza.nowsoku.utils;

import java.util.concurrent.CountDownLatch;

public final class CountDownLatchUtil {

	private static final String TAG = CountDownLatchUtil.class.getSimpleName();

	private CountDownLatchUtil() {

	}

	/**
	 * Waits for the latch; an interrupt ends the wait early.
	 */
	public static void await(CountDownLatch latch) {
		try {
			latch.await();
		} catch (InterruptedException e) {
			DLog.critical(TAG, "await : %s", e);
			// Restoring the flag lets callers still detect the interrupt.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Counts this thread down, then waits, so N threads calling this on a latch of N all continue
	 * together.
	 */
	public static void countDownAndAwait(CountDownLatch latch) {
		latch.countDown();
		await(latch);
	}
}

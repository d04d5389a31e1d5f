/*
 * Turns a retry count into a delay that grows as powers of mRetryBase and is capped at
 * mMaxDelayTime. Each setter recomputes the count beyond which the cap is returned directly.
 */
package com.core.adnsdk;

class RetryInterval {
	private final int MAX_RETRY_DELAY_TIME = 60;
	private final int RETRY_BASE = 2;
	private int mMaxDelayTime = MAX_RETRY_DELAY_TIME;
	private int mRetryBase = RETRY_BASE;

	private int mMaxRetryUpperLimit;
	
	public RetryInterval() {		
		init();
	}
	
	public RetryInterval(final int delayTime, final int base) {
		mMaxDelayTime = delayTime;
		mRetryBase = base;
		
		init();
	}
	
	public void setMaxDelayTime(final int delayTime) {
		mMaxDelayTime = delayTime;
		init();
	}
	
	public void setRetryBase(final int base) {
		mRetryBase = base;
		init();
	}
	
	private void init () {
		// floor(log of max delay to base mRetryBase) + 1. For 60 and 2, log2 60 is about 5.9, so
		// the limit is 6, and retry 7 onward returns 60 without Math.pow.
		mMaxRetryUpperLimit = (int)(Math.log(mMaxDelayTime)/Math.log(mRetryBase)+1);
	}
	
	public int getNextInterval(final int retryCount) {
		int nextRetry;
		if (retryCount <= mMaxRetryUpperLimit) {
			// With base 2: retry 1 gives 1, retry 3 gives 4, retry 6 gives 32. Past the limit the
			// result is the maximum delay.
			nextRetry = Math.min((int)(Math.pow(mRetryBase, Math.max(retryCount-1, 0))+0.5), mMaxDelayTime);
		} else {
			nextRetry = mMaxDelayTime;
		}
		
		return nextRetry;
	}
}

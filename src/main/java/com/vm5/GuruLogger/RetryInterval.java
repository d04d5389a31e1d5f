/*
 * Computes backoff delays in seconds as retryBase^(retryCount-1), rounded and capped at the
 * maximum delay. init caches the retry count above which the cap is returned without computing the
 * power, and both setters call it again so the cache stays in step.
 */
package com.vm5.GuruLogger;

/**
 * RetryInterval is auto retrying scheduler
 *
 */
public class RetryInterval {
  private final int MAX_RETRY_DELAY_TIME  = 60;
  private final int RETRY_BASE = 2;
  private int mMaxDelayTime;
  private int mRetryBase;
  private int mMaxRetryUpperLimit;

  /**
   * RetryInterval constructor
   */
  public RetryInterval() {
    mMaxDelayTime = MAX_RETRY_DELAY_TIME;
    mRetryBase = RETRY_BASE;
    init();
  }

  /**
   * RetryInterval constructor with specific value
   * @param maxDelayTime
   * @param retryBase
   */
  public RetryInterval(int maxDelayTime, int retryBase) {
    mMaxDelayTime = maxDelayTime;
    mRetryBase = retryBase;
    init();
  }

  /**
   * set max delay time
   * @param maxDelayTime
   */
  public void setMaxDelayTime(int maxDelayTime) {
    mMaxDelayTime = maxDelayTime;
    init();
  }

  /**
   * set retry base value
   * @param retryBase
   */
  public void setRetryBase(int retryBase) {
    mRetryBase = retryBase;
    init();
  }

  /**
   * initialize class parameter
   */
  private void init() {
    // For the defaults 60 and 2: log(60)/log(2) is about 5.9, plus 1 truncates to 6. Counts 1 to 6
    // are computed, and 7 onward return 60.
    mMaxRetryUpperLimit =  (int)((Math.log(mMaxDelayTime) / Math.log(mRetryBase)) + 1);
  }

  /**
   * calc time in second emit event
   * @param retryCount
   * @return next emit interval time
   */
  public int getNextInterval(int retryCount) {
      int waitTime = mMaxDelayTime;
      if(retryCount <= mMaxRetryUpperLimit) {
        // A count of 0 or less is treated as 1 and gives 1. With base 2, count 6 gives 32 and
        // count 7 would give 64, which is capped at 60.
        waitTime = Math.min((int)(Math.pow(mRetryBase, Math.max(retryCount - 1, 0)) + 0.5), mMaxDelayTime);
      }
      return waitTime;
  }
}

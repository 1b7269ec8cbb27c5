/*
 * Builds the policies that PersistenceManager consults after a failed insert, update or store.
 * Each policy returns the milliseconds to wait before the next attempt, or a negative value to
 * stop and rethrow. The list policy takes its waits from an array and repeats the last entry once
 * the array runs out.
 */
package com.ixretia.persistence;

/**
 * Class providing {@link RetryPolicy} instances.
 * 
 */
public final class RetryPolicyFactory {
  private RetryPolicyFactory() {
  }

  private static class NoRetryPolicy implements RetryPolicy {
    public long getRetryTimeout(int failureNumber, Exception unused) {
      return -1;
    }
  }

  private static RetryPolicy NO_RETRY = new NoRetryPolicy();

  public static RetryPolicy getNoRetryPolicy() {
    return NO_RETRY;
  }

  private static class ConstantTimeoutRetryPolicy implements RetryPolicy {
    private long timeOut;
    private int maxAttempts;

    ConstantTimeoutRetryPolicy(int maxAttempts, long timeOut) {
      this.timeOut = timeOut;
      this.maxAttempts = maxAttempts;
    }

    /**
     * Failures numbered below maxAttempts get the wait, so maxAttempts 3 allows three attempts in
     * all.
     */
    public long getRetryTimeout(int failureNumber, Exception unused) {
      if (failureNumber < 1) {
        throw new IllegalArgumentException("failureNumber is < 1");
      }
      if (failureNumber < maxAttempts) {
        return timeOut;
      } else {
        return -1;
      }
    }
  }

  public static RetryPolicy getConstantTimeoutPolicy(int maxAttempts, long timeout) {
    return new ConstantTimeoutRetryPolicy(maxAttempts, timeout);
  }

  private static class TimeoutListRetryPolicy implements RetryPolicy {
    private int maxAttempts;
    private long[] timeouts;

    TimeoutListRetryPolicy(int maxAttempts, long[] timeouts) {
      if (timeouts == null) {
        throw new NullPointerException("timeouts must not be null");
      }
      if (timeouts.length == 0) {
        throw new IllegalArgumentException("List of timeouts is empty");
      }
      this.maxAttempts = maxAttempts;
      this.timeouts = timeouts;

      // The list must be shorter than maxAttempts so that some failure ends the retries; two
      // timeouts need maxAttempts of at least 3.
      if (timeouts.length >= maxAttempts) {
        throw new IllegalArgumentException("Too many timeouts specified");
      }

      for (int i = 0; i < timeouts.length; ++i) {
        if (timeouts[i] < 0) {
          throw new IllegalArgumentException("Some timeout < 0");
        }
      }
    }

    public long getRetryTimeout(int failureNumber, Exception unused) {
      if (failureNumber < 1) {
        throw new IllegalArgumentException("failureNumber is < 1");
      }
      if (failureNumber >= maxAttempts) {
        return -1;
      }
      // Failure n uses timeouts[n-1] while n is below the length; later failures reuse the last
      // entry.
      if (failureNumber < timeouts.length) {
        return timeouts[failureNumber - 1];
      } else {
        return timeouts[timeouts.length - 1];
      }
    }
  }

  public static RetryPolicy getTimeoutListPolicy(int maxAttempts, long[] timeouts) {
    return new TimeoutListRetryPolicy(maxAttempts, timeouts);
  }

  /**
   * Failure 1 retries at once, because a zero wait skips the sleep. Failure 2 waits 1000 ms, and
   * failure 3 rethrows.
   */
  private static final RetryPolicy DEFAULT_POLICY =
      new TimeoutListRetryPolicy(3, new long[] {0, 1000});

  public static RetryPolicy getDefaultPolicy() {
    return DEFAULT_POLICY;
  }
}

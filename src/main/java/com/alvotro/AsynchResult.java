package com.alvotro;

/** The pending answer of one server call. */
public class AsynchResult<T> {
  private Result<T> result;
  private AsynchResultObserver<T> observer;

  /** Waits up to timeoutMs for the answer; null when the time runs out. */
  public synchronized Result<T> get(long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    long left = timeoutMs;
    try {
      while (result == null && left > 0) {
        wait(left);
        left = end - System.currentTimeMillis();
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return result;
  }

  /** The observer gets the answer once: now if it is already there, else when it arrives. */
  public void setObserver(AsynchResultObserver<T> observer) {
    Result<T> r;
    synchronized (this) {
      this.observer = observer;
      r = result;
    }
    if (r != null) {
      observer.update(r);
    }
  }

  void set(Result<T> r) {
    AsynchResultObserver<T> o;
    synchronized (this) {
      result = r;
      o = observer;
      notifyAll();
    }
    if (o != null) {
      o.update(r);
    }
  }
}

package com.alvotro;

/** Told once when the answer of an AsynchResult is there. */
public interface AsynchResultObserver<T> {
  void update(Result<T> result);
}

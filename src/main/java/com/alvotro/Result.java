package com.alvotro;

/**
 * The answer of one server call: error 0 means success and value holds the answer, otherwise
 * errorString says what went wrong and value is null.
 */
public class Result<T> {
  public int error;
  public String errorString;
  public T value;

  public Result(int error, String errorString, T value) {
    this.error = error;
    this.errorString = errorString;
    this.value = value;
  }
}

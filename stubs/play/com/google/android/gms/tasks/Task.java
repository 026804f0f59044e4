/*
 * Stand-in for Google Play services' Task (play-services-tasks), which can't be had here: a task
 * complete when made, holding its result or its failure, that runs each listener at once. Public,
 * with only the members the host's reflection calls.
 */
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;
  private final Exception exception;

  private Task(T result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public static <T> Task<T> done(T result) {
    return new Task<>(result, null);
  }

  public static <T> Task<T> failed(Exception exception) {
    return new Task<>(null, exception);
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public boolean isCanceled() {
    return false;
  }

  public T getResult() {
    if (exception != null) throw new IllegalStateException(exception);
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    listener.onComplete(this);
    return this;
  }
}

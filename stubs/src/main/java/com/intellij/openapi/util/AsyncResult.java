// Stand-in for the host: a result that comes later: done with a value or rejected.
package com.intellij.openapi.util;

import com.intellij.util.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Handlers added before setDone are queued and run then; later ones run at once with the stored
 * result.
 */
public class AsyncResult<T> {
  private final List<Consumer<? super T>> myDoneHandlers = new ArrayList<>();
  private boolean myDone;
  private boolean myRejected;
  private T myResult;

  public void setDone(T result) {
    myResult = result;
    myDone = true;
    for (Consumer<? super T> handler : myDoneHandlers) handler.consume(result);
  }

  public void setRejected() {
    myRejected = true;
  }

  public AsyncResult<T> doWhenDone(Consumer<? super T> handler) {
    if (myDone) handler.consume(myResult);
    else myDoneHandlers.add(handler);
    return this;
  }

  public boolean isDone() {
    return myDone;
  }

  public boolean isRejected() {
    return myRejected;
  }

  public T getResult() {
    return myResult;
  }
}

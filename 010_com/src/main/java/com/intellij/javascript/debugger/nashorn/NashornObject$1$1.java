/*
 * Loads a Nashorn object's properties as debugger variables inside a debugger command and hands
 * them to a waiting promise. The command keeps the NashornObject$1 children manager and the
 * promise. threadAction updates the manager's cache stamp and then calls
 * NashornObject.loadVariables with the outer object's reference, thread and value manager. It
 * resolves the promise with the resulting list, or fails it with any exception thrown; cancelling
 * the command also fails the promise, with a fixed message.
 */
package com.intellij.javascript.debugger.nashorn;

import com.intellij.debugger.engine.SuspendContextImpl;
import com.intellij.debugger.engine.events.DebuggerContextCommandImpl;
import com.intellij.debugger.impl.DebuggerContextImpl;
import com.jetbrains.debugger.jdi.JdiValueManager;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;

class NashornObject$1$1 extends DebuggerContextCommandImpl {
  final AsyncPromise promise;
  final NashornObject$1 childrenManager;

  NashornObject$1$1(NashornObject$1 childrenManager, DebuggerContextImpl debuggerContext, AsyncPromise promise) {
    super(debuggerContext);
    this.childrenManager = childrenManager;
    this.promise = promise;
  }

  /**
   * A null suspend context is rejected with IllegalArgumentException before the cache stamp or the
   * promise is touched.
   */
  public void threadAction(@NotNull SuspendContextImpl suspendContext) {
    if (suspendContext == null) {
      $$$reportNull$$$0(0);
    }

    this.childrenManager.updateCacheStamp();

    try {
      // A fresh list and a null set of existing names mean no property is skipped. An object with
      // no properties resolves the promise with an empty list.
      this.promise.setResult(NashornObject.loadVariables(new ArrayList<>(), this.childrenManager.this$0.objectReference, this.childrenManager.this$0.threadReference, (JdiValueManager)this.childrenManager.valueManager, null));
    } catch (Exception e) {
      this.promise.setError(e);
    }

  }

  protected void commandCancelled() {
    this.promise.setError("Loading cancelled");
  }

  /**
   * The index is ignored; every call reports the suspendContext parameter of threadAction.
   */
  private static void $$$reportNull$$$0(int index) {
    Object[] args = new Object[3];
    args[0] = "suspendContext";
    args[1] = "com/intellij/javascript/debugger/nashorn/NashornObject$1$1";
    args[2] = "threadAction";
    String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
    throw new IllegalArgumentException(message);
  }
}

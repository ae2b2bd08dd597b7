package com.intellij.javascript.debugger.nashorn;

import com.jetbrains.debugger.jdi.JdiValueManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.debugger.Variable;
import org.jetbrains.debugger.VariablesHost;

/**
 * Children manager of one Nashorn object: loading its properties is scheduled on the debugger
 * manager thread (see NashornObject$1$1), and the caller gets a promise of the variables.
 */
class NashornObject$1 extends VariablesHost<JdiValueManager> {
  final NashornObject this$0;

  NashornObject$1(@NotNull NashornObject owner, @NotNull JdiValueManager valueManager) {
    super(valueManager);
    this$0 = owner;
  }

  @NotNull
  @Override
  protected Promise<List<Variable>> load() {
    AsyncPromise<List<Variable>> promise = new AsyncPromise<>();
    valueManager.getManagerThread().schedule(new NashornObject$1$1(this, valueManager.getDebugProcess().getDebuggerContext(), promise));
    return promise;
  }
}

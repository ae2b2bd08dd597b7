// Stand-in for the host: a JVM-level name (class or signature) computed in a debug session.
package com.intellij.debugger.engine;

import com.intellij.debugger.engine.evaluation.EvaluateException;

public interface JVMName {
  String getName(DebugProcessImpl process) throws EvaluateException;
}

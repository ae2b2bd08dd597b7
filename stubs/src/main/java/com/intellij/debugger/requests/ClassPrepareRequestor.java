// Stand-in for the host: called when the debugged VM loads a class asked for.
package com.intellij.debugger.requests;

import com.intellij.debugger.engine.DebugProcess;
import com.sun.jdi.ReferenceType;

public interface ClassPrepareRequestor {
  void processClassPrepare(DebugProcess debuggerProcess, ReferenceType referenceType);
}

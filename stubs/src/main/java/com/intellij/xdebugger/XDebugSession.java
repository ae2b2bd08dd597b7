// Stand-in for the host: a debugger session.
package com.intellij.xdebugger;

public interface XDebugSession {
  /** The project the session debugs in; none here. */
  default com.intellij.openapi.project.Project getProject() {
    return null;
  }
}

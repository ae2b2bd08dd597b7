// Stand-in for the host: the window manager with the frames of open projects (no frames here).
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.impl.IdeFrameImpl;

public class WindowManagerEx {
  private static final WindowManagerEx INSTANCE = new WindowManagerEx();

  public static WindowManagerEx getInstanceEx() {
    return INSTANCE;
  }

  public IdeFrameImpl getFrame(Project project) {
    return null;
  }
}

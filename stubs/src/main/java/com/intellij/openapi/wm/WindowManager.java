// Stand-in for the host: the IDE's windows (none here).
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

import javax.swing.JPanel;

public class WindowManager {
  private static final WindowManager ourInstance = new WindowManager();

  public static WindowManager getInstance() {
    return ourInstance;
  }

  public IdeFrame getIdeFrame(Project project) {
    JPanel component = new JPanel();
    return () -> component;
  }
}

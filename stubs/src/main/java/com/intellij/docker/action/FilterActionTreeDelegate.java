// Stand-in for the host: shows or hides a group of the Docker tree for a filter action.
package com.intellij.docker.action;

import com.intellij.openapi.actionSystem.AnActionEvent;

public class FilterActionTreeDelegate {
  public FilterActionTreeDelegate(Class<?> groupRuntimeClass) {
  }

  public void actionPerformed(AnActionEvent e) {
  }

  public void update(AnActionEvent e) {
  }
}

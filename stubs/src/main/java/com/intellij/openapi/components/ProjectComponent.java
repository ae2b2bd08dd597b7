// Stand-in for the host: a project component, told when its project opens and closes.
package com.intellij.openapi.components;

public interface ProjectComponent extends BaseComponent {
  default void projectOpened() {
  }

  default void projectClosed() {
  }
}

// Stand-in for the host: an application component, started once when the application starts.
package com.intellij.openapi.components;

public interface BaseComponent {
  default void initComponent() {
  }

  default void disposeComponent() {
  }
}

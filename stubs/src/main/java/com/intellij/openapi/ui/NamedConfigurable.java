// Stand-in for the host: a settings form for one named object.
package com.intellij.openapi.ui;

public interface NamedConfigurable<T> extends com.intellij.openapi.options.Configurable {
  T getEditableObject();
}

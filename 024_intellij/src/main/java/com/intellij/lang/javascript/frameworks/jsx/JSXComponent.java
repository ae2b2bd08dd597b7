package com.intellij.lang.javascript.frameworks.jsx;

import com.intellij.lang.javascript.psi.JSRecordType;
import org.jetbrains.annotations.Nullable;

/** The component a JSX tag names, as a JSXImplementation resolves it. */
public interface JSXComponent {
  /** The record type of the component's props, or null when it cannot be worked out. */
  @Nullable JSRecordType getProps();
}

package com.intellij.lang.javascript.psi;

/** Collects the text of a type while the type and its parts write themselves into it. */
public interface JSTypeTextBuilder {
  JSTypeTextBuilder append(String text);

  /** Appends the text of {@code type} in {@code format}. */
  JSTypeTextBuilder append(JSType type, JSType.TypeTextFormat format);
}

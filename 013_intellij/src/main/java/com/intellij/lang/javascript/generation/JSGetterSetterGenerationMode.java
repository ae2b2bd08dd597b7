package com.intellij.lang.javascript.generation;

/** Which accessors a generation creates. */
public enum JSGetterSetterGenerationMode {
  Getter,
  Setter,
  GetterAndSetter
}

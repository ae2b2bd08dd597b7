package com.intellij.lang.javascript.psi;

/** Collects the text of a type while the type and its parts write themselves into it. */
public interface JSTypeTextBuilder {
  JSTypeTextBuilder append(String text);

  /** Appends the text of {@code type} in {@code format}. */
  JSTypeTextBuilder append(JSType type, JSType.TypeTextFormat format);

  /**
   * Called before {@code type} writes its text here; false means the builder has dealt with the type itself and the type
   * writes nothing.
   */
  default boolean startProcessType(JSType type) {
    return true;
  }

  /** Appends the text of {@code type}, in parentheses when it is an instance of one of the classes. */
  default JSTypeTextBuilder appendWithParentheses(JSType type, JSType.TypeTextFormat format, Class<?>... classes) {
    for (Class<?> typeClass : classes) {
      if (typeClass.isInstance(type)) {
        append("(");
        append(type, format);
        return append(")");
      }
    }
    return append(type, format);
  }
}

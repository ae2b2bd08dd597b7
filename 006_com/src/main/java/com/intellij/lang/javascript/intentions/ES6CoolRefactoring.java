package com.intellij.lang.javascript.intentions;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * Marks the inspections and intentions that rewrite code into ECMAScript 6 forms (let/const, for-of, imports); they are
 * offered only where such code may be written.
 */
public interface ES6CoolRefactoring {
  /** ECMAScript 6 code (and the dialects built on it, such as JSX and Flow) or TypeScript. */
  static boolean isEs6Compatible(@NotNull PsiElement element) {
    return DialectDetector.isES6Dialect(element) || DialectDetector.isTypeScript(element);
  }
}

/*
 * Immutable outcome of a parse attempt: whether the input was acceptable, whether errors were
 * reported, and an optional element type. The three shared constants cover the results without an
 * element type, and acceptable() returns them so that only results carrying a type allocate a new
 * object.
 */
package com.intellij.lang.javascript.parsing;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSParseResult {

  /**
   * An unacceptable result also reports errors.
   */
  @NotNull public static final JSParseResult UNACCEPTABLE = new JSParseResult(false, true, null);
  @NotNull public static final JSParseResult ACCEPTABLE_NO_ERRORS = new JSParseResult(true, false, null);
  @NotNull public static final JSParseResult ACCEPTABLE_HAS_ERRORS = new JSParseResult(true, true, null);

  public final boolean isAcceptable;
  public final boolean hasErrors;
  @Nullable public final IElementType elementType;

  private JSParseResult(boolean acceptable,
                        boolean hasErrors,
                        @Nullable IElementType type) {
    isAcceptable = acceptable;
    elementType = type;
    this.hasErrors = hasErrors;
  }

  @NotNull
  public static JSParseResult acceptable(boolean hasErrors, @Nullable IElementType expectedType) {
    return expectedType == null ?
           (hasErrors ? ACCEPTABLE_HAS_ERRORS : ACCEPTABLE_NO_ERRORS) :
           new JSParseResult(true, hasErrors, expectedType);
  }
}

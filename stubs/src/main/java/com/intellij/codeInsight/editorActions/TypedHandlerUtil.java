// Stand-in for the host: pairing of generic angle brackets while typing (no highlighter tokens here, so nothing is paired).
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

public final class TypedHandlerUtil {
  private TypedHandlerUtil() {
  }

  /** Whether a typed '>' only stepped over the closing bracket of a pair: never here. */
  public static boolean handleGenericGT(@NotNull Editor editor, @NotNull IElementType lt, @NotNull IElementType gt, @NotNull TokenSet invalidInsideReference) {
    return false;
  }

  /** Adds the closing '>' after a typed '<' of a generic: nothing here. */
  public static void handleAfterGenericLT(@NotNull Editor editor, @NotNull IElementType lt, @NotNull IElementType gt, @NotNull TokenSet invalidInsideReference) {
  }

  /** Whether the offset follows a class-like name or a dot: not known here. */
  public static boolean isAfterClassLikeIdentifierOrDot(int offset, @NotNull Editor editor, @NotNull IElementType dot, @NotNull IElementType identifier, boolean allowAfterDot) {
    return false;
  }
}

package com.intellij.lang.typescript.refactoring;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.refactoring.extractSuper.JSCustomExtractInterfaceHandler;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Extract Interface from a TypeScript object literal, as the descriptor registers it beside the class-based refactoring. */
class TypeScriptExtractInterfaceFromObjectLiteralHandlerTest {
  private static JSCustomExtractInterfaceHandler registered(Class<?> type) {
    return JSCustomExtractInterfaceHandler.EP_NAME.getExtensionList().stream().filter(type::isInstance).findFirst().orElseThrow();
  }

  /** A file whose element at the caret is the given one. */
  private static boolean availableAt(PsiElement atCaret) {
    Editor editor = TestElements.of(Editor.class, Map.of("getCaretModel", TestElements.of(CaretModel.class, Map.of("getOffset", 7))));
    PsiFile file = TestElements.of(PsiFile.class, atCaret == null ? Map.of() : Map.of("findElementAt", atCaret));
    return registered(TypeScriptExtractInterfaceFromObjectLiteralHandler.class).isAvailableOnEditorAndFile(editor, file);
  }

  private static PsiElement leafIn(PsiElement parent) {
    return TestElements.of(PsiElement.class, Map.of("getParent", parent));
  }

  @Test
  void bothTypeScriptExtractorsAreRegistered() {
    assertNotNull(registered(TypeScriptExtractInterfaceFromTypeHandler.class));
    assertNotNull(registered(TypeScriptExtractInterfaceFromObjectLiteralHandler.class));
  }

  @Test
  void anObjectLiteralIsExtractedOnlyInsideAStatement() {
    JSVarStatement statement = TestElements.of(JSVarStatement.class, Map.of());
    PsiElement variable = leafIn(statement);
    JSObjectLiteralExpression inStatement = TestElements.of(JSObjectLiteralExpression.class, Map.of("getParent", variable));
    assertTrue(availableAt(leafIn(inStatement)));

    // a literal outside any statement (e.g. a class field's initializer alone) is left to the other extractors
    JSObjectLiteralExpression alone = TestElements.of(JSObjectLiteralExpression.class, Map.of());
    assertFalse(availableAt(leafIn(alone)));

    // the caret not in a literal, or on nothing at all
    assertFalse(availableAt(leafIn(statement)));
    assertFalse(availableAt(null));
  }
}

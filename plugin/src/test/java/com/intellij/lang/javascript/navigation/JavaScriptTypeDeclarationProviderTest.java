/*
 * Parses a function and a variable set by a plain call to it, then expects
 * JavaScriptTypeDeclarationProvider to return the variable itself.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class JavaScriptTypeDeclarationProviderTest {
  @Test
  void aVariableSetByAPlainCallLeadsToItself() {
    JSFileTypesForTests.register();
    PsiElement file = PsiFileFactory.getInstance(null).createFileFromText("a.js", JavascriptLanguage.INSTANCE, "function f() { return 1; }\nvar x = f();");
    // f has no parameters or locals, so the first JSVariable in tree order is x.
    JSVariable x = PsiTreeUtil.findChildOfType(file, JSVariable.class);
    assertArrayEquals(new PsiElement[]{x}, new JavaScriptTypeDeclarationProvider().getSymbolTypeDeclarations(x));
  }
}

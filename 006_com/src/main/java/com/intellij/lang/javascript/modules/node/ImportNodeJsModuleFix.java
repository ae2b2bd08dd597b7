/*
 * Builds a CommonJS require statement and inserts it as a quick fix for an unresolved name in
 * Node.js code. getStatementRequireCallText composes the statement from the fix descriptor, the
 * optional tail of member names, the quote style and code-style settings. createRequire parses
 * that text into a dummy file and takes its first child, which insertCreatedElement places through
 * ES6ImportPsiUtil. The fix text shows the same statement and is computed once, on first request.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.intentions.ES6CoolRefactoring;
import com.intellij.lang.javascript.modules.ImportCommonJSModuleFix;
import com.intellij.lang.javascript.modules.JSModuleFixDescriptor;
import com.intellij.lang.javascript.modules.JSPlaceTail;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImportNodeJsModuleFix extends ImportCommonJSModuleFix {
  @NotNull
  private final NotNullLazyValue<String> myText = NotNullLazyValue.createValue(() -> {
    final PsiElement start = getStartElement();
    if (start == null || !start.isValid()) return "";

    StringBuilder sb = new StringBuilder();
    // Wraps the statement in the other quote kind so it does not clash with the quotes inside it:
    // with myQuotes of ' the text reads Insert "const x = require('x');".
    String wrapQuote = "'".equals(myQuotes) ? "\"" : "'";
    sb.append("Insert ");
    sb.append(wrapQuote).append(getStatementRequireCallText()).append(wrapQuote);
    return sb.toString();
  });

  public ImportNodeJsModuleFix(@NotNull PsiElement placeElement,
                               @NotNull JSModuleFixDescriptor descriptor,
                               @Nullable JSPlaceTail tail,
                               @NotNull String quote) {
    super(placeElement, descriptor, tail, quote);
  }

  @Override
  protected void insertCreatedElement(@NotNull PsiElement anchorElement, @Nullable Editor editor, @NotNull PsiElement statement) {
    ES6ImportPsiUtil.findPlaceAndInsertRequire(anchorElement, statement, editor);
  }

  @Nls
  @NotNull
  public String getText() {
    return myText.getValue();
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return JavaScriptBundle.message("node.js.modules.dependencies.missing.family.name");
  }


  @NotNull
  private String getPostfix() {
    String tail = "";
    if (myFixDescriptor.getExportedName() != null) {
      tail = '.' + myFixDescriptor.getExportedName();
    }
    if (myTail != null) {
      tail += '.' + StringUtil.join(myTail.getStrings(), ".");
    }
    return tail;
  }

  /**
   * True when the whole module is bound to one variable: no tail, the module element is not
   * missing, and the exported name is absent or equals the imported name.
   */
  private boolean isFileImport() {
    return myTail == null && !myFixDescriptor.isModuleElementIsMissing() &&
           (myFixDescriptor.getExportedName() == null || myFixDescriptor.getExportedName().equals(myFixDescriptor.getImportedName()));
  }

  @Override
  protected PsiElement createRequire(@NotNull PsiElement placeElement) {
    String statement = getStatementRequireCallText();
    PsiFile file = createDummyFile(placeElement.getProject(), statement);
    return file.getFirstChild();
  }

  @NotNull
  private String getStatementRequireCallText() {
    // With a tail, the last tail name becomes the variable name.
    String importedName = myTail != null ? myTail.getLast() : myFixDescriptor.getImportedName();
    PsiElement element = getStartElement();
    boolean jsVersionSupportsDestructuring = element != null && ES6CoolRefactoring.isEs6Compatible(element);
    boolean isFileImport = isFileImport();
    String exportedName = myFixDescriptor.getExportedName();
    // Destructuring is used only for ES6-compatible code with no tail, a named export, and not a
    // whole-file import.
    boolean destructured = jsVersionSupportsDestructuring && !isFileImport && myTail == null && exportedName != null;

    final String keyword = jsVersionSupportsDestructuring ? "const " : "var ";
    String libraryImport = "require(" + myQuotes + getPath() + myQuotes + ")";
    // Falls back to a semicolon when there is no start element for code-style lookup.
    String semicolon = element != null ? JSCodeStyleSettings.getSemicolon(element) : ";";

    if (destructured) {
      String spaces = " ";
      if (!JSCodeStyleSettings.getSettings(element).SPACES_WITHIN_OBJECT_LITERAL_BRACES) {
        spaces = "";
      }

      // Exported name readFile with imported name rf gives the binding "readFile: rf", so the
      // statement reads const { readFile: rf } = require(...); when spaces within braces are on.
      String binding = exportedName.equals(importedName) ? importedName : exportedName + ": " + importedName;
      return keyword + "{" + spaces + binding + spaces + "} = " + libraryImport + semicolon;
    }
    // A file import gets no member postfix, so the variable holds the whole module.
    String tailString = isFileImport ? "" : getPostfix();

    // Example without destructuring: var x = require('m').parse; when the exported name is parse
    // and code is not ES6-compatible.
    return keyword + importedName + " = " + libraryImport + tailString + semicolon;
  }
}

/*
 * Configures JavaScript 1.8 parsing: the lexer uses the 1.8 dialect options and the file root type
 * is JS18_FILE.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.parsing.JSParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class JS18ParserDefinition extends JavascriptParserDefinition {

  @Override
  @NotNull
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(JS18LanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.JS18_FILE;
  }

  @Override
  @NotNull
  public PsiParser createParser(final Project project) {
    // Unlike the other definitions here, no anonymous wrapper is built: a JSParser set to the
    // JavaScript 1.8 dialect is itself returned as the PsiParser.
    return new JSParser(JavaScriptSupportLoader.JAVASCRIPT_1_8);
  }
}

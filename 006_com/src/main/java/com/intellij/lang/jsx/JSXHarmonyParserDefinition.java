/*
 * Supplies the JavaScript parser definition for the JSX Harmony dialect: a lexer set up with that
 * dialect's options, the JSX file root type, and a parser that runs JSXParser over the builder's
 * tokens.
 */
package com.intellij.lang.jsx;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.parsing.jsx.JSXParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class JSXHarmonyParserDefinition extends JavascriptParserDefinition {

  @NotNull
  @Override
  public Lexer createLexer(final Project project) {
    // The lexer takes the JSX Harmony dialect's option holder, so tokenizing follows that
    // dialect's settings.
    return new JSFlexAdapter(JSXHarmonyLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.JSX_FILE;
  }

  @NotNull
  @Override
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @NotNull
      @Override
      public ASTNode parse(IElementType root, PsiBuilder builder) {
        // Each parse call makes a fresh JSXParser bound to this builder, so no parser state
        // carries over between files.
        final JSXParser parser = new JSXParser(JavaScriptSupportLoader.JSX_HARMONY, builder);
        parser.parseJS(root);
        // The tree is only complete after parseJS has consumed the tokens, so it must be read
        // last.
        return builder.getTreeBuilt();
      }
    };
  }
}

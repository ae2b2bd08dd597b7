/*
 * Parser definition for Flow-typed JavaScript: tokens come from a JSFlexAdapter using the Flow
 * dialect options, the file root is FLOW_FILE, and each parse runs a FlowJSParser built on the
 * given builder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lang.javascript.flow.psi.FlowJSParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class FlowJSParserDefinition extends JavascriptParserDefinition {

  @Override
  @NotNull
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(FlowJSLanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.FLOW_FILE;
  }

  @Override
  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @NotNull
      @Override
      public ASTNode parse(@NotNull IElementType root, @NotNull PsiBuilder builder) {
        // The parser writes its markers into the builder, so the result is taken from
        // builder.getTreeBuilt() after parseJS returns.
        final FlowJSParser parser = new FlowJSParser(builder);
        parser.parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}

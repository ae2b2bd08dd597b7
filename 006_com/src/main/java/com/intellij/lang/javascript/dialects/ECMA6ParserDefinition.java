/*
 * Defines how ECMAScript 6 files are read: the lexer is a JSFlexAdapter set up with the ES6
 * dialect options, the root node type is ECMA6_FILE, and each parse builds a fresh ES6Parser over
 * the supplied builder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.ecmascript6.parsing.ES6Parser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class ECMA6ParserDefinition extends JavascriptParserDefinition {
  @Override
  @NotNull
  public Lexer createLexer(final Project project) {
    return new JSFlexAdapter(ECMA6LanguageDialect.DIALECT_OPTION_HOLDER);
  }

  @Override
  public IFileElementType getFileNodeType() {
    return JSFileElementTypes.ECMA6_FILE;
  }

  @Override
  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @Override
      @NotNull
      public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        ES6Parser<?, ?, ?, ?> parser = new ES6Parser<>(builder);
        // parseJS consumes the builder's tokens and marks the nodes under root; only after that
        // does getTreeBuilt return the finished tree.
        parser.parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}

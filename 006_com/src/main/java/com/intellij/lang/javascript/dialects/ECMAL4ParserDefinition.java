/*
 * Sets up ECMAScript 4 parsing: the lexer is configured with the ECMAL4 dialect options, files get
 * the ECMA4_FILE root type, and an ActionScriptParser does the parsing.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.actionscript.parsing.ActionScriptParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class ECMAL4ParserDefinition extends JavascriptParserDefinition{
  @Override
  @NotNull
  public Lexer createLexer(final Project project) { return new JSFlexAdapter(ECMAL4LanguageDialect.DIALECT_OPTION_HOLDER); }

  @Override
  public IFileElementType getFileNodeType() { return JSFileElementTypes.ECMA4_FILE; }

  @Override
  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @Override
      @NotNull
      public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        // A new ActionScriptParser is made for each parse call because it is bound to the builder
        // passed in; the tree is read from that builder once parseJS has run.
        ActionScriptParser parser = new ActionScriptParser(builder);
        parser.parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}

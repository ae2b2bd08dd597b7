/*
 * Parser definition for the GWT dialect: the lexer uses the GWT dialect options, the file root
 * type is GWT_FILE, and parsing goes to a GwtParser created for each builder.
 */
package com.intellij.lang.javascript.dialects;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lang.javascript.JSFileElementTypes;
import com.intellij.lang.javascript.JSFlexAdapter;
import com.intellij.lang.javascript.JavascriptParserDefinition;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import org.jetbrains.annotations.NotNull;

public class GwtParserDefinition extends JavascriptParserDefinition{
  @Override
  @NotNull
  public Lexer createLexer(final Project project) { return new JSFlexAdapter(GwtLanguageDialect.DIALECT_OPTION_HOLDER); }

  @Override
  public IFileElementType getFileNodeType() { return JSFileElementTypes.GWT_FILE; }

  @Override
  @NotNull
  public PsiParser createParser(final Project project) {
    return new PsiParser() {
      @Override
      @NotNull
      public ASTNode parse(final IElementType root, final PsiBuilder builder) {
        // GwtParser comes from this same package; it fills the builder under root, and the tree is
        // then collected from the builder.
        GwtParser parser = new GwtParser(builder);
        parser.parseJS(root);
        return builder.getTreeBuilt();
      }
    };
  }
}

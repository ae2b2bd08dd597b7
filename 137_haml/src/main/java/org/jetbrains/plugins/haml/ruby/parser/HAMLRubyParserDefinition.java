package org.jetbrains.plugins.haml.ruby.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.ruby.HAMLRubyElementTypes;
import org.jetbrains.plugins.haml.ruby.HAMLRubyLexer;
import org.jetbrains.plugins.haml.ruby.psi.impl.HAMLRubyFileImpl;
import org.jetbrains.plugins.ruby.ruby.sdk.LanguageLevel;

/**
 * The Ruby view of a Haml file: the Ruby code lexed out of the Haml text, read through a
 * HAMLRubyBuilder so that its scopes end where the Haml indentation falls back.
 */
public class HAMLRubyParserDefinition implements ParserDefinition {
  @NotNull
  @Override
  public Lexer createLexer(Project project) {
    return new HAMLRubyLexer();
  }

  @NotNull
  @Override
  public PsiParser createParser(Project project) {
    return (root, builder) -> {
      PsiBuilder.Marker file = builder.mark();
      HAMLRubyBuilder ruby = new HAMLRubyBuilder(builder, LanguageLevel.DEFAULT);
      // The Ruby statements are the host's to parse; here each token is taken as it comes.
      while (!builder.eof()) ruby.advanceLexer();
      file.done(root);
      return builder.getTreeBuilt();
    };
  }

  @NotNull
  @Override
  public IFileElementType getFileNodeType() {
    return HAMLRubyElementTypes.RUBY_DECLARATIONS_IN_HAML_ROOT;
  }

  @NotNull
  @Override
  public TokenSet getCommentTokens() {
    return TokenSet.EMPTY;
  }

  @NotNull
  @Override
  public TokenSet getStringLiteralElements() {
    return TokenSet.EMPTY;
  }

  @NotNull
  @Override
  public PsiElement createElement(ASTNode node) {
    return new ASTWrapperPsiElement(node);
  }

  @NotNull
  @Override
  public PsiFile createFile(@NotNull FileViewProvider viewProvider) {
    return new HAMLRubyFileImpl(viewProvider);
  }
}

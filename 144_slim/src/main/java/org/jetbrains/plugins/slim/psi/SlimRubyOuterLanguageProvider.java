/*
 * Plugs Ruby into Slim's outer-language support by supplying a stub file element type that parses
 * Slim text and a list of container element types. To parse, it resolves the Slim language level
 * for the project and file and builds a SlimLexer at that level. It feeds that lexer through a
 * SlimPsiBuilder over the chameleon's characters, then runs the SlimParser from a fresh
 * SlimParserDefinition. The containers listed are Ruby's top-level container, Ruby body statements
 * and the Slim compound statement type.
 */
package org.jetbrains.plugins.slim.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.IStubFileElementType;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.parser.RubyElementTypes;
import org.jetbrains.plugins.ruby.ruby.lang.parser.RubyStubElementTypes;
import org.jetbrains.plugins.slim.RubySlimElementTypes;
import org.jetbrains.plugins.slim.SlimLanguage;
import org.jetbrains.plugins.slim.SlimOuterLanguageProvider;
import org.jetbrains.plugins.slim.SlimParserDefinition;
import org.jetbrains.plugins.slim.lexer.SlimLexer;
import org.jetbrains.plugins.slim.parser.SlimParser;
import org.jetbrains.plugins.slim.parser.SlimPsiBuilder;
import org.jetbrains.plugins.slim.ruby.psi.SlimLanguageLevelProvider;

public final class SlimRubyOuterLanguageProvider extends SlimOuterLanguageProvider {

  private static final IStubFileElementType myFileElementType = new IStubFileElementType(SlimLanguage.INSTANCE) {
    public int getStubVersion() {
      // This is the stub version; it must be raised whenever the stub layout changes, so that
      // stored stubs get rebuilt.
      return 88;
    }

    protected ASTNode doParseContents(@NotNull final ASTNode chameleon, @NotNull final PsiElement psi) {
      final Project project = psi.getProject();
      // The lexer is built for the language level reported for this project and this file's
      // virtual file, so two files can be lexed with different levels.
      SlimLanguageLevel slimLanguageLevel = SlimLanguageLevelProvider.getSlimLanguageLevel(project, psi.getContainingFile().getVirtualFile());
      final Lexer lexer = new SlimLexer(slimLanguageLevel, true);
      final SlimParserDefinition parserDefinition = new SlimParserDefinition();
      final PsiBuilder builder = new SlimPsiBuilder(project, parserDefinition, lexer, chameleon, chameleon.getChars());
      final SlimParser parser = (SlimParser)parserDefinition.createParser(project);
      // The parser builds a root node for this file element type, and its first child is returned
      // as the chameleon's parsed content.
      return parser.parse(this, builder).getFirstChildNode();
    }
  };

  public IFileElementType getFileElementType() {
    return myFileElementType;
  }

  public List<IElementType> getContainerElementTypes() {
    return Arrays.<IElementType>asList(RubyStubElementTypes.TOP_LEVEL_CONTAINER,
                                       RubyElementTypes.BODY_STATEMENT,
                                       RubySlimElementTypes.COMPOUND_STATEMENT);
  }
}

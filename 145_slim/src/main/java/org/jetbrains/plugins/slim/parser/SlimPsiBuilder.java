package org.jetbrains.plugins.slim.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.SlimParserDefinition;

/**
 * Feeds the tokens of a chameleon node's text to the Slim parser.
 */
public class SlimPsiBuilder extends PsiBuilderImpl {
  public SlimPsiBuilder(Project project, SlimParserDefinition parserDefinition, @NotNull Lexer lexer, ASTNode chameleon, CharSequence text) {
    super(project, parserDefinition, lexer, chameleon, text);
  }
}

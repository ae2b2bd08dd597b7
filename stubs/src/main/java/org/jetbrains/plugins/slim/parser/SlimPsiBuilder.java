// Stand-in for the host: the Slim plug-in's tree builder over a chameleon node's text.
package org.jetbrains.plugins.slim.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.slim.SlimParserDefinition;

public class SlimPsiBuilder extends PsiBuilderImpl {
  public SlimPsiBuilder(Project project, SlimParserDefinition parserDefinition, @NotNull Lexer lexer, ASTNode chameleon, CharSequence text) {
    super(lexer);
  }
}

// Stand-in for the host: the template-data part of a template file; the stand-in has no outer-language ranges, so the whole text is parsed.
package com.intellij.psi.templateLanguages;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

import java.util.function.Function;

public class TemplateDataElementType {
  /** Marks a node type that can hold outer-language ranges of a template. */
  public interface TemplateAwareElementType {
  }

  public static ASTNode parseWithOuterAndRemoveRangesApplied(@NotNull ASTNode chameleon,
                                                              @NotNull Language language,
                                                              @NotNull Function<? super CharSequence, ? extends ASTNode> parser) {
    return parser.apply(chameleon.getChars());
  }
}

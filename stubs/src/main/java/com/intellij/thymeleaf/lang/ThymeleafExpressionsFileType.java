// Stand-in for the host: the file type of Thymeleaf expressions.
package com.intellij.thymeleaf.lang;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public class ThymeleafExpressionsFileType implements FileType {
  public static final ThymeleafExpressionsFileType EXPRESSIONS = new ThymeleafExpressionsFileType();

  @Override
  public @NotNull String getName() {
    return "ThymeleafExpressions";
  }
}

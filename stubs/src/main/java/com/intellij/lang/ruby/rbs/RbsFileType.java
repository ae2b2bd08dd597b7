// Stand-in for the host: the file type of RBS signature files.
package com.intellij.lang.ruby.rbs;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

public final class RbsFileType extends LanguageFileType {
  public static final RbsFileType INSTANCE = new RbsFileType();

  private RbsFileType() {
    super(RbsLanguage.getInstance());
  }

  @Override
  public @NotNull String getName() {
    return "RBS";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "rbs";
  }
}

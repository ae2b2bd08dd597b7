package com.intellij.spring.el;

import com.intellij.openapi.fileTypes.LanguageFileType;

import org.jetbrains.annotations.NotNull;

/**
 * The file type of SpEL fragments: the type of the files injected by SpringElInjector.
 */
public class SpringELFileType extends LanguageFileType {
  public static final SpringELFileType INSTANCE = new SpringELFileType();

  private SpringELFileType() {
    super(SpringELLanguage.INSTANCE);
  }

  @NotNull
  public String getName() {
    return "SpEL";
  }
}

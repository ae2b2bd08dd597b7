// Stand-in for the host: the PSI element of a property (the Properties plug-in): its key and value, where it stands in its file.
package com.intellij.lang.properties.psi.impl;

import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PropertyImpl implements PsiElement, IProperty {
  private final PsiFile myFile;
  private final String myKey;
  private final String myValue;
  private final TextRange myRange;

  public PropertyImpl() {
    this(null, null, null, null);
  }

  public PropertyImpl(@Nullable PsiFile file, @Nullable String key, @Nullable String value, @Nullable TextRange range) {
    myFile = file;
    myKey = key;
    myValue = value;
    myRange = range;
  }

  @Override
  public @Nullable String getName() {
    return myKey;
  }

  @Override
  public @Nullable String getValue() {
    return myValue;
  }

  @Override
  public @NotNull PsiElement getPsiElement() {
    return this;
  }

  @Override
  public @Nullable PsiFile getContainingFile() {
    return myFile;
  }

  @Override
  public TextRange getTextRange() {
    return myRange;
  }

  /**
   * With no file or range, as the no-argument constructor leaves it, this gives null, unlike the
   * plug-in's parsed property, which always has text.
   */
  @Override
  public String getText() {
    return myFile == null || myRange == null ? null : myRange.substring(myFile.getText());
  }
}

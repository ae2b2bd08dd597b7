// Stand-in for the host: splits a text at a separator and makes one reference per piece.
package com.intellij.psi.util;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ReferenceSetBase<T extends PsiReference> {
  private final String myText;
  private final PsiElement myElement;
  private final int myOffset;
  private final char mySeparator;
  private List<T> myReferences;

  public ReferenceSetBase(@NotNull String text, @NotNull PsiElement element, int offset, char separator) {
    myText = text;
    myElement = element;
    myOffset = offset;
    mySeparator = separator;
  }

  public @NotNull PsiElement getElement() {
    return myElement;
  }

  public boolean isSoft() {
    return true;
  }

  protected @Nullable T createReference(TextRange range, int index) {
    return null;
  }

  protected @Nullable List<T> createReferences(TextRange range, int index) {
    T reference = createReference(range, index);
    return reference == null ? Collections.emptyList() : Collections.singletonList(reference);
  }

  public @NotNull List<T> getReferences() {
    if (myReferences == null) {
      List<T> references = new ArrayList<>();
      int start = 0;
      int index = 0;
      for (int i = 0; i <= myText.length(); i++) {
        if (i == myText.length() || myText.charAt(i) == mySeparator) {
          List<T> created = createReferences(new TextRange(myOffset + start, myOffset + i), index++);
          if (created != null) references.addAll(created);
          start = i + 1;
        }
      }
      myReferences = references;
    }
    return myReferences;
  }

  public PsiReference @NotNull [] getPsiReferences() {
    return getReferences().toArray(PsiReference.EMPTY_ARRAY);
  }
}

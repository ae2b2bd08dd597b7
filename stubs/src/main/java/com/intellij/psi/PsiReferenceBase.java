// Stand-in for the host: a reference over a range of its element's text.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps an element, its soft flag and a range into its text, worked out on first use and then
 * kept; renaming returns the element unchanged, unlike the host class, which edits the text
 * through the element's manipulator.
 */
public abstract class PsiReferenceBase<T extends PsiElement> implements PsiReference {
  protected final T myElement;
  private TextRange myRangeInElement;
  protected boolean mySoft;

  public PsiReferenceBase(@NotNull T element, @Nullable TextRange rangeInElement, boolean soft) {
    myElement = element;
    myRangeInElement = rangeInElement;
    mySoft = soft;
  }

  public PsiReferenceBase(@NotNull T element, @Nullable TextRange rangeInElement) {
    this(element, rangeInElement, false);
  }

  public PsiReferenceBase(@NotNull T element, boolean soft) {
    this(element, null, soft);
  }

  public PsiReferenceBase(@NotNull T element) {
    this(element, null, false);
  }

  @Override
  public @NotNull T getElement() {
    return myElement;
  }

  @Override
  public @NotNull TextRange getRangeInElement() {
    if (myRangeInElement == null) myRangeInElement = calculateDefaultRangeInElement();
    return myRangeInElement;
  }

  public void setRangeInElement(@NotNull TextRange range) {
    myRangeInElement = range;
  }

  /** The whole text of the element. */
  protected TextRange calculateDefaultRangeInElement() {
    String text = myElement.getText();
    // The host class takes this range from the element's manipulator, which for a string literal
    // leaves out the quotes; here it spans the whole text.
    return new TextRange(0, text == null ? 0 : text.length());
  }

  public @NotNull String getValue() {
    String text = myElement.getText();
    return text == null ? "" : getRangeInElement().substring(text);
  }

  @Override
  public @NotNull String getCanonicalText() {
    return getValue();
  }

  @Override
  public boolean isSoft() {
    return mySoft;
  }

  /** A reference whose target is known when it is made. */
  public static class Immediate<T extends PsiElement> extends PsiReferenceBase<T> {
    private final PsiElement myResolveTo;

    public Immediate(@NotNull T element, boolean soft, @Nullable PsiElement resolveTo) {
      super(element, soft);
      myResolveTo = resolveTo;
    }

    @Override
    public @Nullable PsiElement resolve() {
      return myResolveTo;
    }
  }

  /** A reference that may resolve to several elements; it resolves to one only when exactly one result is valid. */
  public abstract static class Poly<T extends PsiElement> extends PsiReferenceBase<T> implements PsiPolyVariantReference {
    public Poly(@NotNull T element, @Nullable TextRange rangeInElement, boolean soft) {
      super(element, rangeInElement, soft);
    }

    @Override
    public @Nullable PsiElement resolve() {
      ResolveResult[] results = multiResolve(false);
      return results.length == 1 ? results[0].getElement() : null;
    }
  }
}

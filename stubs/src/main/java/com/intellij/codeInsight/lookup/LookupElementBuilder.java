// Stand-in for the host: builds a completion item.
package com.intellij.codeInsight.lookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
  private final String myLookupString;
  private final Object myObject;
  private final Icon myIcon;
  private final String myTypeText;
  private final String myTailText;
  private LookupElementRenderer<LookupElement> myRenderer;
  private com.intellij.codeInsight.completion.InsertHandler<? super LookupElement> myInsertHandler;

  private LookupElementBuilder(String lookupString, Object object, Icon icon, String typeText, String tailText) {
    myLookupString = lookupString;
    myObject = object;
    myIcon = icon;
    myTypeText = typeText;
    myTailText = tailText;
  }

  public static @NotNull LookupElementBuilder create(@NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, lookupString, null, null, null);
  }

  public static @NotNull LookupElementBuilder create(@NotNull com.intellij.psi.PsiNamedElement element) {
    String name = element.getName();
    return create(element, name == null ? "" : name);
  }

  public static @NotNull LookupElementBuilder create(@NotNull Object object, @NotNull String lookupString) {
    return new LookupElementBuilder(lookupString, object, null, null, null);
  }

  public @NotNull LookupElementBuilder withIcon(@Nullable Icon icon) {
    return keep(new LookupElementBuilder(myLookupString, myObject, icon, myTypeText, myTailText));
  }

  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText) {
    return keep(new LookupElementBuilder(myLookupString, myObject, myIcon, typeText, myTailText));
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText) {
    return keep(new LookupElementBuilder(myLookupString, myObject, myIcon, myTypeText, tailText));
  }

  /**
   * Keeps the element itself, unlike the host, which keeps a smart pointer to it.
   */
  public static @NotNull LookupElementBuilder createWithSmartPointer(@NotNull String lookupString, @NotNull com.intellij.psi.PsiElement element) {
    return create(element, lookupString);
  }

  private LookupElementBuilder keep(LookupElementBuilder copy) {
    copy.myRenderer = myRenderer;
    copy.myInsertHandler = myInsertHandler;
    return copy;
  }

  /**
   * Drops the extra string, unlike the host, which adds it to the strings the item matches.
   */
  public @NotNull LookupElementBuilder withLookupString(@NotNull String another) {
    return this;
  }

  public @NotNull LookupElementBuilder withRenderer(@Nullable LookupElementRenderer<LookupElement> renderer) {
    LookupElementBuilder copy = keep(new LookupElementBuilder(myLookupString, myObject, myIcon, myTypeText, myTailText));
    copy.myRenderer = renderer;
    return copy;
  }

  public @Nullable LookupElementRenderer<LookupElement> getRenderer() {
    return myRenderer;
  }

  @SuppressWarnings("unchecked")
  public @Nullable com.intellij.codeInsight.completion.InsertHandler<LookupElement> getInsertHandler() {
    return (com.intellij.codeInsight.completion.InsertHandler<LookupElement>)myInsertHandler;
  }

  @Override
  public void renderElement(LookupElementPresentation presentation) {
    if (myRenderer != null) {
      myRenderer.renderElement(this, presentation);
      return;
    }
    presentation.setItemText(myLookupString);
    presentation.setIcon(myIcon);
    presentation.setTypeText(myTypeText);
    presentation.setTailText(myTailText);
  }

  @Override
  public @NotNull String getLookupString() {
    return myLookupString;
  }

  @Override
  public @NotNull Object getObject() {
    return myObject;
  }

  public @Nullable Icon getIcon() {
    return myIcon;
  }

  public @Nullable String getTypeText() {
    return myTypeText;
  }

  /** Bold presentation (the stand-in host draws no completion list). */
  public @NotNull LookupElementBuilder bold() {
    return this;
  }

  /**
   * The grayed flag is ignored here, while the host draws the text grayed.
   */
  public @NotNull LookupElementBuilder withTypeText(@Nullable String typeText, boolean grayed) {
    return withTypeText(typeText);
  }

  /** The handler run after the item is chosen (the stand-in host inserts nothing). */
  public @NotNull LookupElementBuilder withInsertHandler(@Nullable com.intellij.codeInsight.completion.InsertHandler<? super LookupElement> handler) {
    LookupElementBuilder copy = keep(new LookupElementBuilder(myLookupString, myObject, myIcon, myTypeText, myTailText));
    copy.myInsertHandler = handler;
    return copy;
  }

  public @NotNull LookupElementBuilder withTailText(@Nullable String tailText, boolean grayed) {
    return withTailText(tailText);
  }

  /**
   * Ignores the flag, unlike the host, which returns a copy drawn bold or not.
   */
  public @NotNull LookupElementBuilder withBoldness(boolean bold) {
    return this;
  }

  /**
   * Drops the text, so renderElement still shows the lookup string, while the host shows this text
   * instead.
   */
  public @NotNull LookupElementBuilder withPresentableText(@NotNull String presentableText) {
    return this;
  }

  public @NotNull LookupElementBuilder withAutoCompletionPolicy(@NotNull AutoCompletionPolicy policy) {
    return this;
  }
}

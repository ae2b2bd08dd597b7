/*
 * Renders one JavaScript completion item from fixed data: name, priority, ECMA flag, boldness and
 * an optional type and tail text pair. When the presentation is only checking boldness, it records
 * boldness and returns early. Otherwise it sets the item text, and adds the icon, strikeout, bold
 * style and type and tail text only for real presentations or items at the top priority.
 * copyWithBoldness makes a copy that differs only in boldness.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Couple;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSLookupElementRenderer extends LookupElementRenderer<LookupElement> implements JSLookupUtilImpl.IBoldnessProvidingLookupElementRenderer {
  private final String myName;
  private final JSLookupPriority myPriority;
  private final boolean myEcma;
  private final boolean myIsBold;
  @Nullable
  private final Couple<String> myTypeAndTail;

  public JSLookupElementRenderer(final String name, @Nullable PsiElement element,
                                 @Nullable JSLookupPriority priority, boolean ecma, boolean isBold,
                                 JSTypeSubstitutor substitutor) {
    // The type and tail texts are computed once here from the element and substitutor; a null
    // element leaves them null.
    this(name, priority, ecma, isBold, element == null ? null : JSLookupUtilImpl.getTypeAndTailTexts(element, substitutor));
  }

  public JSLookupElementRenderer(@NotNull String name, @Nullable JSLookupPriority priority,
                                 boolean ecma, boolean isBold, @Nullable Couple<String> typeAndTail) {
    myName = name;
    myPriority = priority;
    myEcma = ecma;
    myIsBold = isBold;
    myTypeAndTail = typeAndTail;
  }

  public void renderElement(final LookupElement element, LookupElementPresentation presentation) {
    if (presentation instanceof JSLookupUtilImpl.BoldCheckingLookupElementPresentation) {
      // Boldness-checking presentations only need the bold flag and this renderer, so the text,
      // icon and type work below is skipped.
      presentation.setItemTextBold(myIsBold);
      ((JSLookupUtilImpl.BoldCheckingLookupElementPresentation)presentation).setUseRenderer(this);
      return;
    }

    PsiElement value = getValidElement(element);
    // A private sharp member is shown with a leading "#", so the name "x" renders as "#x".
    presentation.setItemText(JSUtils.isPrivateSharpItem(value) ? "#" + myName : myName);
    final boolean real = presentation.isReal();
    // Non-real presentations get full decoration only when the priority is at least MAX_PRIORITY;
    // a null priority then skips it.
    if (real || myPriority != null && myPriority.compareTo(JSLookupPriority.MAX_PRIORITY) >= 0) {
      // Non-real presentations get a blank placeholder icon, so the real icon lookup runs only
      // when the item is actually shown.
      presentation.setIcon(real ? JSLookupUtilImpl.getIcon(value, myEcma) : JSLookupUtilImpl.IconHolder.ourEmptyIconWithVisibility);
      if (real) {
        presentation.setStrikeout(JSDocumentationUtils.isDeprecated(value));
      }
      presentation.setItemTextBold(myIsBold);

      if (myTypeAndTail != null) {
        presentation.setTypeText(myTypeAndTail.first);
        presentation.setTailText(myTypeAndTail.second, false);
      }
    }
  }

  @Nullable
  private static PsiElement getValidElement(@NotNull LookupElement element) {
    PsiElement value = element.getPsiElement();

    // An invalidated PSI element is treated as absent, so the icon, deprecation and sharp checks
    // get null instead of a dead element.
    if (value != null && !value.isValid()) {
      value = null;
    }
    return value;
  }

  @Override
  public LookupElementRenderer<LookupElement> copyWithBoldness(boolean bold) {
    // Returns this when boldness already matches, so no new object is made.
    return myIsBold == bold ? this : new JSLookupElementRenderer(myName, myPriority, myEcma, bold, myTypeAndTail);
  }
}

package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.openapi.util.Couple;
import com.intellij.psi.PsiElement;

/**
 * Draws a JavaScript lookup item: name, icon, bold, strike-out for deprecated symbols, and type
 * and tail texts.
 */
public class JSLookupElementRenderer extends LookupElementRenderer<LookupElement> {
  private final String myName;
  private final JSLookupPriority myPriority;
  private final PsiElement myValue;
  private final boolean myEcma;
  private final boolean myIsBold;
  private final JSTypeSubstitutor myTypeSubstitutor;

  public JSLookupElementRenderer(String name, JSLookupPriority priority, PsiElement value, boolean ecma, boolean isBold, final JSTypeSubstitutor typeSubstitutor) {
    myName = name;
    myPriority = priority;
    myValue = value;
    myEcma = ecma;
    myIsBold = isBold;
    myTypeSubstitutor = typeSubstitutor;
  }

  @Override
  public void renderElement(final LookupElement element, final LookupElementPresentation presentation) {
    presentation.setItemText(myName);

    final boolean real = presentation.isReal();
    // compareTo on the enum uses declaration order, not the stored priority numbers. Items
    // declared at or after MAX_PRIORITY are fully decorated even when the presentation is not
    // real. Non-real presentations get the empty icon and no deprecation check.
    if (myPriority.compareTo(JSLookupPriority.MAX_PRIORITY) >= 0 || real) {
      presentation.setIcon(real ? JSLookupUtilImpl.getIcon(myValue, myEcma) : JSLookupUtilImpl.IconHolder.ourEmptyIconWithVisibility);
      if (real) {
        presentation.setStrikeout(JSDocumentationUtils.isDeprecated(myValue));
      }
      presentation.setItemTextBold(myIsBold);
      // Without a value there is no type or tail text.
      if (myValue != null) {
        Couple<String> typeAndTail = JSLookupUtilImpl.getTypeAndTailTexts(myValue, myTypeSubstitutor);
        presentation.setTypeText(typeAndTail.first);
        presentation.setTailText(typeAndTail.second, false);
      }
    }
  }
}

/*
 * Draws a JavaScript completion item: the name always, and the icon, strikeout, bold and type and
 * tail text only for real presentations or priorities at or after MAX_PRIORITY. The element
 * described comes from an explicit value when one was given, else from the lookup item. The
 * partial flag is never read while drawing; it only decides whether applyToBuilderWithPartial has
 * to make a copy.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.psi.PsiElement;

public class JSLookupElementRenderer extends LookupElementRenderer<LookupElement> {
  private final String myName;
  private final JSLookupPriority myPriority;
  private final PsiElement myValue;
  private final boolean myEcma;
  private final boolean myIsBold;
  private final JSTypeSubstitutor myTypeSubstitutor;
  /**
   * Not final, so the second constructor and the copy made for a new partial state can set it
   * after construction.
   */
  private boolean myPartial;

  public JSLookupElementRenderer(String name, JSLookupPriority priority, PsiElement value, boolean ecma, boolean isBold, final JSTypeSubstitutor typeSubstitutor) {
    myName = name;
    myPriority = priority;
    myValue = value;
    myEcma = ecma;
    myIsBold = isBold;
    myTypeSubstitutor = typeSubstitutor;
  }

  /** Without a value: the item's own element is drawn. */
  public JSLookupElementRenderer(String name, JSLookupPriority priority, boolean partial, JSTypeSubstitutor typeSubstitutor) {
    this(name, priority, null, false, false, typeSubstitutor);
    myPartial = partial;
  }

  public LookupElementBuilder applyToBuilder(LookupElementBuilder builder) {
    return builder.withRenderer(this);
  }

  /** The same builder when the partial state already matches, else one drawn by a copy of this renderer in that state. */
  public LookupElementBuilder applyToBuilderWithPartial(LookupElementBuilder builder, boolean partial) {
    if (partial == myPartial) return builder;
    // The copy carries every other field, and this renderer keeps its own partial state.
    JSLookupElementRenderer copy = new JSLookupElementRenderer(myName, myPriority, myValue, myEcma, myIsBold, myTypeSubstitutor);
    copy.myPartial = partial;
    return builder.withRenderer(copy);
  }

  @Override
  public void renderElement(final LookupElement element, final LookupElementPresentation presentation) {
    presentation.setItemText(myName);

    final boolean real = presentation.isReal();
    final PsiElement value = myValue != null ? myValue : element.getPsiElement();
    // Enum compareTo follows declaration order, not the priority value, so only constants declared
    // from MAX_PRIORITY onwards pass here; a KEYWORDS_PRIORITY item in a non-real presentation
    // shows only its name.
    if (myPriority.compareTo(JSLookupPriority.MAX_PRIORITY) >= 0 || real) {
      // Non-real presentations get an empty placeholder icon instead of a looked-up one.
      presentation.setIcon(real ? JSLookupUtilImpl.getLookupElementIcon(value) : JSLookupUtilImpl.IconHolder.ourEmptyIcon);
      if (real) {
        presentation.setStrikeout(JSDocumentationUtils.isDeprecated(value));
      }
      presentation.setItemTextBold(myIsBold);
      // The value is null when no value was given and the item has no PSI element; then no type or
      // tail text is set.
      if (value != null) {
        JSLookupUtilImpl.TypeAndTail typeAndTail = JSLookupUtilImpl.getTypeAndTailTexts(value, myTypeSubstitutor);
        presentation.setTypeText(typeAndTail.typeText);
        presentation.setTailText(typeAndTail.tailText, false);
      }
    }
  }
}

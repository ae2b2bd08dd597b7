/*
 * Reference from an element to CSS class or id selectors, where a subclass decides which kind
 * through isId. The reference range skips a leading '#' or '.' mark as the subclass specifies, so
 * the canonical text is the bare name. That name is resolved to every indexed selector suffix of
 * the matching type in the search scope, and completion variants come from the same index plus
 * names found in HTML attributes.
 */
package com.intellij.psi.css.resolve;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.CssBundle;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.impl.stubs.index.CssIndexUtil;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.reference.CssReference;
import com.intellij.psi.css.util.CssCompletionUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CssClassOrIdReference extends PsiPolyVariantReferenceBase<PsiElement> implements CssReference {

  /**
   * The true argument marks the reference as soft; isSoft below also returns true.
   */
  public CssClassOrIdReference(PsiElement element, @Nullable TextRange rangeInElement) {
    super(element, rangeInElement, true);
  }

  @Override
  protected TextRange calculateDefaultRangeInElement() {
    // An empty range is returned unchanged, since moving its start past its end would make an
    // invalid range.
    TextRange range = super.calculateDefaultRangeInElement();

    boolean id = isId();
    if (range.isEmpty()) {
      return range;
    }

    if ((id && hasExplicitIdMark()) || (!id && hasExplicitClassMark())) {
      // Skips the mark character, e.g. text "#main" with range 0..5 becomes 1..5, so the canonical
      // text is "main".
      range = new TextRange(range.getStartOffset() + 1, range.getEndOffset());
    }

    return range;
  }

  /**
   * By default ids are assumed to carry their '#' and classes to carry no '.'; subclasses override
   * these to match their own text.
   */
  protected boolean hasExplicitIdMark() {
    return true;
  }

  protected boolean hasExplicitClassMark() {
    return false;
  }

  @Override
  @NotNull
  public Object[] getVariants() {
    // Variants are the indexed names of the matching type followed by names taken from HTML
    // attributes starting with the matching mark, with the mark removed.
    CssSelectorSuffixType selectorType = isId() ? CssSelectorSuffixType.ID : CssSelectorSuffixType.CLASS;

    Project project = myElement.getProject();
    GlobalSearchScope scope = getSearchScope();
    ArrayList<LookupElement> result = ContainerUtil.newArrayList();
    CssIndexUtil.processAllSelectorNamesInScope(selectorType, project, scope, suffix -> {
      result.add(LookupElementBuilder.create(suffix).withIcon(selectorType.getIcon()));
      return true;
    });

    CssIndexUtil.processSelectorNamesFromHtmlAttributes(project, scope, suffix -> {
      // Values of length 0 or 1 hold no name after the mark and are skipped.
      if (suffix.length() < 2) return true;
      if (selectorType == CssSelectorSuffixType.CLASS && StringUtil.startsWithChar(suffix, '.') ||
          selectorType == CssSelectorSuffixType.ID && StringUtil.startsWithChar(suffix, '#')) {
        result.add(CssCompletionUtil.lookupForSelectorSuffixFromHtml(suffix.substring(1), selectorType, null, project));
      }

      return true;
    });

    //noinspection ConstantConditions
    return ArrayUtil.toObjectArray(result);
  }

  /**
   * Shared by getVariants and multiResolve, so overriding it changes both completion and
   * resolution.
   */
  protected GlobalSearchScope getSearchScope() {
    return CssUtil.getCompletionAndResolvingScopeForElement(myElement);
  }

  protected abstract boolean isId();

  @Override
  public boolean isSoft() {
    // Unresolved soft references are not flagged as errors by the platform.
    return true;
  }

  @NotNull
  @Override
  public String getUnresolvedMessagePattern() {
    // The message key follows isId, so id and class references report different texts.
    String s = CssBundle.message(isId() ? "invalid.css.id.reference" : "invalid.css.class.reference");
    //noinspection ConstantConditions
    return s;
  }

  @Override
  @NotNull
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    Project project = myElement.getProject();
    String text = getCanonicalText();

    CssSelectorSuffixType selectorType = isId() ? CssSelectorSuffixType.ID : CssSelectorSuffixType.CLASS;
    ArrayList<ResolveResult> result = ContainerUtil.newArrayList();
    CssIndexUtil.processSelectorSuffixes(selectorType, text, project, getSearchScope(),
                                         (name, selectorSuffix) -> result.add(new PsiElementResolveResult(selectorSuffix)));

    ResolveResult[] results = result.toArray(new ResolveResult[result.size()]);
    //noinspection ConstantConditions
    return results;
  }
}

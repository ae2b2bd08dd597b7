/*
 * Represents one CSS selector as a tree element that is backed either by an index stub or by
 * parsed syntax, and is split into simple selectors with one combinator for each. Combinators come
 * from the stub when there is one; otherwise they are derived from the tokens between simple
 * selectors and cached. Selectors that contain '&' are expanded by substituting each selector of
 * the enclosing ruleset and reparsing the result, recursively. Matching against XML tags walks the
 * simple selectors right to left, stepping to parent or previous-sibling tags. A second search
 * matches a class-bearing prefix at a tag and then looks forward through its children or following
 * siblings for the rest.
 */
package com.intellij.psi.css.impl;

import com.intellij.css.util.CssPsiUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.css.CssAttribute;
import com.intellij.psi.css.CssClass;
import com.intellij.psi.css.CssDeclaration;
import com.intellij.psi.css.CssElementFactory;
import com.intellij.psi.css.CssElementVisitor;
import com.intellij.psi.css.CssIdSelector;
import com.intellij.psi.css.CssPseudoClass;
import com.intellij.psi.css.CssRuleset;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.Specificity;
import com.intellij.psi.css.impl.stubs.CssSelectorStub;
import com.intellij.psi.css.impl.stubs.base.CssStubElement;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.resolve.CssResolver;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import java.util.LinkedList;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CssSelectorImpl extends CssStubElement<CssSelectorStub> implements CssSelector {
  private static final Logger LOG = Logger.getInstance(CssSelectorImpl.class);

  /**
   * Children reported by getElements: simple and keyframes selectors plus the explicit combinator
   * tokens. The descendant combinator is only whitespace and has no token here.
   */
  private static final TokenSet ELEMENT_FILTER = TokenSet.create(CssElementTypes.CSS_SIMPLE_SELECTOR,
                                                                 CssElementTypes.CSS_GT,
                                                                 CssElementTypes.CSS_KEYFRAMES_SELECTOR,
                                                                 CssElementTypes.CSS_PLUS,
                                                                 CssElementTypes.CSS_TILDA);

  public CssSelectorImpl(@NotNull final CssSelectorStub stub, @NotNull final CssStubElementType nodeType) {
    super(stub, nodeType);
  }

  public CssSelectorImpl(@NotNull final ASTNode node) {
    super(node);
  }

  public PsiElement[] getElements() {
    return getStubOrPsiChildren(ELEMENT_FILTER, ARRAY_FACTORY);
  }

  @Override
  @NotNull
  public String getPresentableText() {
    final StringBuilder result = new StringBuilder();
    Combinator[] combinators = getCombinators();
    CssSimpleSelector[] selectors = getSimpleSelectors();
    // combinators[i] is the combinator before selectors[i], and descendant is shown only as the
    // separating space. For example, a child selector "ul > li" gives combinators [DESCENDANT,
    // CHILD], which yields "ul " and then the child presentation followed by "li ", with the
    // trailing space trimmed.
    for (int i = 0; i < combinators.length; i++) {
      Combinator combinator = combinators[i];
      if (combinator != Combinator.DESCENDANT) {
        result.append(combinator.getPresentation()).append(' ');
      }
      // Guards against a combinator array longer than the selector array, so no index runs past
      // the selectors.
      if (selectors.length > i) {
        result.append(selectors[i].getPresentableText()).append(' ');
      }
    }
    return result.toString().trim();
  }

  @Override
  @NotNull
  public Combinator[] getCombinators() {
    final CssSelectorStub stub = getStub();
    if (stub != null) {
      return stub.getCombinators();
    }
    else {
      // Cached with this element as the dependency, so the array is recomputed after the
      // selector's own tree changes.
      return CachedValuesManager.getCachedValue(this, () -> {
        LinkedList<Combinator> result = ContainerUtil.newLinkedList();
        for (CssSimpleSelector selector : getSimpleSelectors()) {
          PsiElement prevSibling = selector.getPrevSibling();
          // Walks back over whitespace and other non-combinator siblings until the previous simple
          // selector. The first explicit combinator token found wins; if there is none, the
          // combinator is descendant. This also applies to the first simple selector, which has no
          // selector before it.
          Combinator prevCombinator = Combinator.DESCENDANT;
          while (prevSibling != null && !(prevSibling instanceof CssSimpleSelector)) {
            Combinator combinator = combinatorFromElementType(prevSibling.getNode().getElementType());
            if (combinator != null) {
              prevCombinator = combinator;
              break;
            }
            prevSibling = prevSibling.getPrevSibling();
          }
          result.add(prevCombinator);
        }
        return CachedValueProvider.Result.create(result.toArray(new Combinator[result.size()]), this);
      });
    }
  }

  @Override
  @NotNull
  public CssSimpleSelector[] getSimpleSelectors() {
    // Keyframes selectors count as simple selectors, so they get combinator slots and take part in
    // matching and specificity.
    final CssSimpleSelector[] stubOrPsiChildren = getStubOrPsiChildren(TokenSet.create(CssElementTypes.CSS_SIMPLE_SELECTOR,
                                                                                       CssElementTypes.CSS_KEYFRAMES_SELECTOR),
                                                                       CssSimpleSelector.EMPTY_ARRAY);
    return stubOrPsiChildren;
  }

  @Override
  public Specificity getSpecificity() {
    // a counts id suffixes, b counts class, attribute and pseudo-class suffixes, and c counts
    // simple selectors that are not universal. For example, "div#x > span.y" gives (1, 1, 2).
    int aNumber = 0, bNumber = 0, cNumber = 0;

    for (final CssSimpleSelector simpleSelector : getSimpleSelectors()) {
      for (final CssSelectorSuffix suffix : simpleSelector.getSelectorSuffixes()) {
        if (suffix instanceof CssClass || suffix instanceof CssAttribute || suffix instanceof CssPseudoClass) {
          bNumber++;
        } else if (suffix instanceof CssIdSelector) {
          aNumber++;
        }
      }
      if (!simpleSelector.isUniversalSelector()) {
        cNumber++;
      }
    }

    return new Specificity(aNumber, bNumber, cNumber);
  }

  @Override
  public boolean processAmpersandEvaluatedSelectors(@NotNull CssSelector originalSelector,
                                                    @Nullable Language language,
                                                    @NotNull Processor<CssSelector> processor) {
    // The replacement for '&' comes from the ruleset that encloses the original selector's own
    // ruleset.
    final CssRuleset parentRuleset = PsiTreeUtil.getStubOrPsiParentOfType(originalSelector.getRuleset(), CssRuleset.class);
    if (parentRuleset != null) {
      for (final CssSelector selector : parentRuleset.getSelectors()) {
        ProgressManager.checkCanceled();
        // Every '&' is replaced by one parent selector at a time. For example, "&:hover" inside a
        // parent with selectors "a, b" produces "a:hover" and then "b:hover".
        String newText = StringUtil.replace(getPresentableText(), "&", selector.getPresentableText());
        // An empty result ends the whole expansion with true, and the remaining parent selectors
        // are not visited.
        if (newText.isEmpty()) {
          return true;
        }
        CssRuleset ruleset = null;
        try {
          // A parse failure is swallowed and ruleset stays null, so the error branch below logs it
          // and stops the expansion.
          ruleset = CssElementFactory.getInstance(getProject()).createRuleset(newText, CssDeclaration.EMPTY_ARRAY, language);
        }
        catch (IllegalArgumentException e) {
        }
        CssSelector newSelector = PsiTreeUtil.findChildOfType(ruleset, CssSelector.class);
        if (newSelector == null) {
          LOG.error("Cannot create ampersand selector for parent selector '" + selector.getText() + "' and child selector '" + getText() + "'");
          return true;
        }
        // The substituted text still contains '&' when the parent selector is itself nested, so
        // expansion recurses with the parent as the original. The next outer ruleset then supplies
        // its replacement, and a false result from any level stops everything.
        if (newSelector.isAmpersandSelector()) {
          if (!newSelector.processAmpersandEvaluatedSelectors(selector, language, processor)) {
            return false;
          }
        } else {
          if (!processor.process(newSelector)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  @Override
  public boolean isMatch(@NotNull XmlTag tag, @NotNull CssResolver resolver, @Nullable final Map<XmlTag, CssSimpleSelector> mapping) {
    if (isAmpersandSelector()) {
      // The processor returns false, which stops the expansion, as soon as one expanded variant
      // matches. Negating the result therefore means "some variant matches the tag".
      return !processAmpersandEvaluatedSelectors(CssSelectorImpl.this, CssPsiUtil.getStylesheetLanguage(CssSelectorImpl.this), selector -> !isMatchInner(selector, tag, resolver, mapping));
    }
    return isMatchInner(CssSelectorImpl.this, tag, resolver, mapping);
  }

  @Override
  public boolean isHierarchicalSelectorThatMatchesSubtag(@NotNull XmlTag tag, @NotNull CssResolver resolver) {
    // Reports misuse and answers false when the resolver is collecting completion variants.
    if (resolver.isCollectingCompletionVariants()) {
      LOG.error("This method is not designed to be used for code completion");
      return false;
    }

    // Only tags that have a non-blank class attribute can take part.
    if (StringUtil.isEmptyOrSpaces(tag.getAttributeValue("class"))) {
      return false;
    }

    final CssSimpleSelector[] simpleSelectors = getSimpleSelectors();
    if (simpleSelectors.length < 2) {
      return false;
    }

    // Tries each split point from the second-to-last simple selector leftwards, but only at
    // selectors that carry a class suffix. Selectors 0..i must match ending at this tag, and
    // selectors i+1 onwards must be found among its children or following siblings.
    for (int i = simpleSelectors.length - 2; i >= 0; i--) {
      boolean hasClassSuffix = false;
      for (CssSelectorSuffix suffix : simpleSelectors[i].getSelectorSuffixes()) {
        if (suffix instanceof CssClass) {
          hasClassSuffix = true;
          break;
        }
      }
      if (hasClassSuffix) {
        if (isMatchInner(this, tag, resolver, null, i)) {
          if (hasMatchingSubTag(tag, this, resolver, i + 1)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Forward counterpart of isMatchInner: searches below or after a tag for the simple selector at
   * the given index, then recurses for the next one. Reaching the array length means every
   * remaining selector was placed.
   */
  private static boolean hasMatchingSubTag(@NotNull XmlTag tag,
                                           @NotNull CssSelector selector,
                                           @NotNull CssResolver resolver,
                                           int indexOfFirstSimpleSelectorToCare) {
    final CssSimpleSelector[] simpleSelectors = selector.getSimpleSelectors();
    final Combinator[] combinators = selector.getCombinators();

    if (indexOfFirstSimpleSelectorToCare == simpleSelectors.length) {
      return true;
    }

    final CssSimpleSelector simpleSelector = simpleSelectors[indexOfFirstSimpleSelectorToCare];
    final Combinator combinator = combinators[indexOfFirstSimpleSelectorToCare];

    // Child and adjacent-sibling combinators allow only one candidate position per step. Both
    // sibling combinators search following siblings instead of children.
    final boolean strictMatch = combinator == Combinator.CHILD || combinator == Combinator.SIBLING;
    final boolean sibling = combinator == Combinator.SIBLING || combinator == Combinator.FOLLOWING_SIBLING;

    // The first candidate is the next sibling for sibling combinators, and the first child tag
    // otherwise.
    XmlTag currentTag = sibling ? PsiTreeUtil.getNextSiblingOfType(tag, XmlTag.class) : PsiTreeUtil.getChildOfType(tag, XmlTag.class);
    while (true) {
      ProgressManager.checkCanceled();

      if (currentTag == null) {
        return false;
      }

      if (simpleSelector.isMatch(currentTag, resolver)) {
        if (hasMatchingSubTag(currentTag, selector, resolver, indexOfFirstSimpleSelectorToCare + 1)) {
          return true;
        }
      }

      final XmlTag nextTagToCheck;
      if (sibling) {
        // Adjacent sibling: only the immediately following tag may match, so the search gives up
        // after it.
        if (strictMatch) {
          return false;
        }
        else {
          nextTagToCheck = PsiTreeUtil.getNextSiblingOfType(currentTag, XmlTag.class);
        }
      }
      else {
        if (strictMatch) {
          // Child: only the direct children are scanned, one sibling after another.
          nextTagToCheck = PsiTreeUtil.getNextSiblingOfType(currentTag, XmlTag.class);
        }
        else {
          // Descendant: pre-order traversal of the subtree below the starting tag.
          nextTagToCheck = getNextTagToCheck(currentTag, tag);
        }
      }
      currentTag = nextTagToCheck;
    }
  }

  /**
   * Returns the next tag in document order while staying inside the subtree of tagToStopAt: first
   * the child, then the next sibling, then the next sibling of the nearest ancestor below
   * tagToStopAt. It returns null when the subtree is exhausted.
   */
  @Nullable
  private static XmlTag getNextTagToCheck(@NotNull final XmlTag currentTag, @NotNull final XmlTag tagToStopAt) {
    final XmlTag childTag = PsiTreeUtil.getChildOfType(currentTag, XmlTag.class);
    if (childTag != null) {
      return childTag;
    }
    final XmlTag nextTag = PsiTreeUtil.getNextSiblingOfType(currentTag, XmlTag.class);
    if (nextTag != null) {
      return nextTag;
    }
    XmlTag parentTag = currentTag.getParentTag();
    while (parentTag != null && parentTag != tagToStopAt) {
      final XmlTag parentSibling = PsiTreeUtil.getNextSiblingOfType(parentTag, XmlTag.class);
      if (parentSibling != null) {
        return parentSibling;
      }
      parentTag = parentTag.getParentTag();
    }
    return null;
  }

  private static boolean isMatchInner(@NotNull CssSelector selector,
                                      @NotNull XmlTag tag,
                                      @NotNull CssResolver resolver,
                                      @Nullable final Map<XmlTag, CssSimpleSelector> mapping) {
    // Checks the whole selector, starting from its rightmost simple selector.
    return isMatchInner(selector, tag, resolver, mapping, selector.getSimpleSelectors().length - 1);
  }

  private static boolean isMatchInner(@NotNull CssSelector selector,
                                      @NotNull XmlTag tag,
                                      @NotNull CssResolver resolver,
                                      @Nullable final Map<XmlTag, CssSimpleSelector> mapping,
                                      int indexOfLastSimpleSelectorToCheck) {
    final CssSimpleSelector[] simpleSelectors = selector.getSimpleSelectors();
    final Combinator[] combinators = selector.getCombinators();

    // Inconsistent or empty arrays never match.
    if (simpleSelectors.length == 0 || combinators.length != simpleSelectors.length) {
      return false;
    }

    // The ancestor that the current simple selector should hold (e.g. div -> span then the next simple selector should hold 'div')
    boolean match = false;
    XmlTag currentTag = tag;
    // Starting in strict mode forces the rightmost simple selector to match the given tag itself
    // rather than an ancestor.
    boolean strictMatch = true;
    boolean sibling = false;
    for (int i = indexOfLastSimpleSelectorToCheck; i >= 0; i--) {
      final CssSimpleSelector simpleSelector = simpleSelectors[i];

      // During completion any simple selector that matches the tag itself counts as a match, and
      // the structure between selectors is ignored.
      if (resolver.isCollectingCompletionVariants()) {
        if (simpleSelector.isMatch(tag, resolver)) {
          match = true;
          break;
        }
      }
      else {
        while (true) {
          // Every step after the rightmost selector first moves to the previous sibling or the
          // parent, chosen by the combinator of the selector matched just before.
          if (i < indexOfLastSimpleSelectorToCheck) {
            if (sibling) {
              currentTag = PsiTreeUtil.getPrevSiblingOfType(currentTag, XmlTag.class);
            }
            else {
              currentTag = currentTag.getParentTag();
            }
            if (currentTag == null) {
              match = false;
              break;
            }
          }
          match = simpleSelector.isMatch(currentTag, resolver);
          // Under child or adjacent-sibling combinators a single miss fails the whole match, while
          // descendant and general-sibling combinators keep climbing.
          if (strictMatch && !match) {
            return false;
          }
          if (match) {
            break;
          }
        }
        if (!match) {
          break;
        }
        // Entries are added as each step matches, so a match that fails later can still leave
        // entries for the tags matched before it.
        if (mapping != null) {
          mapping.put(currentTag, simpleSelector);
        }
        // combinators[i] links selector i to selector i-1, so it decides how the next iteration
        // moves. For example, with "ul > li", matching li sets strict parent mode, and then only
        // the direct parent is tested against ul.
        final Combinator combinator = combinators[i];
        strictMatch = combinator == Combinator.CHILD || combinator == Combinator.SIBLING;
        sibling = combinator == Combinator.SIBLING || combinator == Combinator.FOLLOWING_SIBLING;
      }
    }
    return match;
  }

  @Override
  @Nullable
  public CssRuleset getRuleset() {
    // May be null when the selector is not inside a ruleset.
    return getStubOrPsiParentOfType(CssRuleset.class);
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    // CSS-aware visitors get the dedicated callback; any other visitor gets the generic element
    // visit.
    if (visitor instanceof CssElementVisitor) {
      ((CssElementVisitor)visitor).visitCssSelector(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean isAmpersandSelector() {
    // Uses the stub's stored flag when available; otherwise any '&' in the raw text counts,
    // including one inside a string or comment.
    final CssSelectorStub stub = getStub();
    if (stub != null) {
      return stub.isAmpersandSelector();
    }
    return textContains('&');
  }

  @Override
  public int getLineNumber() {
    return CssUtil.getLineNumber(this);
  }

  @Override
  public ItemPresentation getPresentation() {
    // Builds a fresh presentation on each call that delegates its text and location to this
    // selector and shows no icon.
    return new ItemPresentation() {
      @Override
      public String getPresentableText() {
        return CssSelectorImpl.this.getPresentableText();
      }

      @Override
      @Nullable
      public String getLocationString() {
        return CssNamedItemPresentation.getLocationString(CssSelectorImpl.this);
      }

      @Override
      @Nullable
      public Icon getIcon(boolean unused) {
        return null;
      }
    };
  }

  /**
   * Maps the three explicit combinator tokens. Any other type yields null, which the combinator
   * scan skips.
   */
  private static Combinator combinatorFromElementType(@NotNull IElementType type) {
    if (type == CssElementTypes.CSS_GT) {
      return Combinator.CHILD;
    } else if (type == CssElementTypes.CSS_PLUS) {
      return Combinator.SIBLING;
    } else if (type == CssElementTypes.CSS_TILDA) {
      return Combinator.FOLLOWING_SIBLING;
    }
    return null;
  }
}

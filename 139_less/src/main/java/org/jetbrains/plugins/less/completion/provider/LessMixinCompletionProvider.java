/*
 * Completes LESS mixin names, either inside a mixin invocation or inside a lone CSS selector
 * suffix, chosen by the flag given at construction. Both paths work out a namespace and a typed
 * prefix. They then scan every key of the LESS mixin stub index that starts with the prefix and
 * add a lookup item for each mixin that matches the namespace, flagged by whether its file is
 * among the imported files. In the invocation path, names of primitive mixins are collected while
 * scanning. Plain id or class selector completions may then follow, skipping those names so the
 * same selector is not offered twice.
 */
package org.jetbrains.plugins.less.completion.provider;

import com.google.common.collect.Sets;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.lang.css.CSSLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.impl.CssElementTypes;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.impl.util.completion.provider.CssSelectorSuffixCompletionProvider;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.less.LESSUtil;
import org.jetbrains.plugins.less.psi.LESSMixin;
import org.jetbrains.plugins.less.psi.LESSMixinInvocation;
import org.jetbrains.plugins.less.psi.impl.LESSPrimitiveMixin;
import org.jetbrains.plugins.less.psi.stubs.LessMixinIndex;

public class LessMixinCompletionProvider extends CompletionProvider<CompletionParameters> {

  /**
   * Set once in the constructor: true takes the mixin-invocation path, false takes the
   * selector-suffix path.
   */
  private final boolean myInPureMixinInvocation;

  public LessMixinCompletionProvider(boolean inPureMixinInvocation) {
    myInPureMixinInvocation = inPureMixinInvocation;
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
    final PsiElement position = parameters.getPosition();
    final Project project = position.getProject();

    if (myInPureMixinInvocation) {
      final LESSMixinInvocation mixinInvocation = PsiTreeUtil.getParentOfType(position, LESSMixinInvocation.class);
      // With no enclosing invocation, both namespace and prefix are empty, so every non-empty
      // indexed name passes the prefix test.
      final String invocationNamespace = mixinInvocation != null ? mixinInvocation.getNamespace() : "";
      final String prefix = mixinInvocation != null ? mixinInvocation.getPrefix() : "";
      // Filled by addCompletions with primitive mixin names before addSelectorsCompletion reads
      // it, so the two calls must stay in this order.
      final Set<String> ignoreSelectors = Sets.newHashSet();

      addCompletions(result, position, project, mixinInvocation, invocationNamespace, prefix, parameters.getOriginalFile(), ignoreSelectors);

      if (mixinInvocation != null) {
        // offer plain selectors only when the next non-blank leaf is a closing brace, non-CSS, or absent
        PsiElement nextLeaf = PsiTreeUtil.nextLeaf(mixinInvocation);
        // Skips whitespace-only leaves, so for "\n  }" after the invocation the loop ends on the
        // brace.
        while (nextLeaf != null && nextLeaf.getText().trim().isEmpty()) {
          nextLeaf = PsiTreeUtil.nextLeaf(nextLeaf);
        }

        if (nextLeaf != null) {
          final IElementType type = nextLeaf.getNode().getElementType();
          // A closing brace or any token whose language is not a kind of CSS allows selector
          // completion; any other CSS token suppresses it.
          if (type == CssElementTypes.CSS_RBRACE || !(type.getLanguage().isKindOf(CSSLanguage.INSTANCE))) {
            addSelectorsCompletion(parameters, prefix, result, ignoreSelectors);
          }
        }
        else {
          addSelectorsCompletion(parameters, prefix,result, ignoreSelectors);
        }
      }
    }
    else {
      final CssSelectorList cssSelectorList = PsiTreeUtil.getParentOfType(position, CssSelectorList.class);
      final CssSelectorSuffix cssSelectorSuffix = PsiTreeUtil.getParentOfType(position, CssSelectorSuffix.class);

      if (cssSelectorList != null && cssSelectorSuffix != null) {
        final PsiElement simpleSelector = PsiTreeUtil.getParentOfType(cssSelectorSuffix, CssSimpleSelector.class);

        // The suffix must make up the whole simple selector, e.g. ".foo" alone and not "div.foo".
        if (simpleSelector != null && simpleSelector.getText().equals(cssSelectorSuffix.getText())) {
          final CssSelector[] selectors = cssSelectorList.getSelectors();

          // Only a list holding exactly one selector is completed; "a, .b" produces nothing.
          if (selectors.length == 1) {
            final CssSelector cssSelector = selectors[0];

            final String invocationNamespace = LESSUtil.getNamespaceForSelector(cssSelector, cssSelectorSuffix);
            final String prefix = LESSUtil.getSelectorPrefix(cssSelectorSuffix);

            // Passes null for the ignore set because no selector completion follows on this path,
            // so nothing needs collecting.
            addCompletions(result, position, project, cssSelectorSuffix, invocationNamespace, prefix, parameters.getOriginalFile(), null);
          }
        }
      }
    }
  }

  private static void addSelectorsCompletion(@NotNull CompletionParameters parameters,
                                             @NotNull String prefix,
                                             @NotNull CompletionResultSet result,
                                             @NotNull Set<String> ignoreSelectors) {
    // A prefix of exactly "#" picks id suffixes; any other prefix, including an empty one, picks
    // class suffixes.
    final CssSelectorSuffixType selectorType = "#".equals(prefix) ? CssSelectorSuffixType.ID : CssSelectorSuffixType.CLASS;

    // The filter keeps a suffix only when its name is absent from ignoreSelectors, and a fresh
    // ProcessingContext is used instead of the caller's.
    new CssSelectorSuffixCompletionProvider(selectorType, s -> !ignoreSelectors.contains(s)).addCompletionVariants(parameters,
                                                                                                                  new ProcessingContext(),
                                                                                                                  result);
  }

  /**
   * ignoreSelectors may be null; when it is not, primitive mixin names are added to it as a side
   * effect.
   */
  private static void addCompletions(final CompletionResultSet result,
                                     final PsiElement position,
                                     final Project project,
                                     final @Nullable PsiElement mixinInvocation,
                                     final String invocationNamespace,
                                     final String prefix,
                                     final PsiFile file,
                                     final Collection<String> ignoreSelectors) {
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(position);
    // Imported files only decide the valid flag on each item, so mixins from files that are not
    // imported are still offered.
    final Collection<VirtualFile> importedFiles = CssUtil.getImportedFiles(file, position, false);

    for (String name : StubIndex.getInstance().getAllKeys(LessMixinIndex.KEY, project)) {
      // Empty keys are skipped, and the prefix check is a case-sensitive startsWith.
      if (!name.isEmpty() && name.startsWith(prefix)) {
        LessMixinIndex.process(name, project, scope, element -> {
          final LESSMixin mixin = (LESSMixin)element;
          if (LESSUtil.isMixinMatchesWithInvocation(mixin, mixinInvocation, invocationNamespace)) {
            if (ignoreSelectors != null && mixin instanceof LESSPrimitiveMixin) {
              ignoreSelectors.add(mixin.getName());
            }

            final boolean validResult = importedFiles.contains(mixin.getContainingFile().getVirtualFile());
            result.addElement(LESSUtil.createMixinLookupItem(mixin, validResult));
          }
          // Returning true keeps the index walk going, so every mixin stored under this name is
          // checked.
          return true;
        });
      }
    }
  }
}

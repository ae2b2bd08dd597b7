/*
 * Completes LESS namespace positions with the names of mixins that declare no parameters, using
 * either an enclosing namespace element or a lone CSS selector suffix, chosen by the constructor
 * flag. Each path derives a namespace string and prefix and passes them to a shared scan of the
 * LESS mixin stub index. That scan keeps only parameterless mixins whose namespace matches and
 * flags each item by whether its file is imported. Unlike the mixin provider, it collects no names
 * and adds no plain selector completions.
 */
package org.jetbrains.plugins.less.completion.provider;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssSelector;
import com.intellij.psi.css.CssSelectorList;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.less.LESSUtil;
import org.jetbrains.plugins.less.psi.LESSMixin;
import org.jetbrains.plugins.less.psi.impl.LESSNamespace;
import org.jetbrains.plugins.less.psi.stubs.LessMixinIndex;

public class LessNamespaceCompletionProvider extends CompletionProvider<CompletionParameters> {

  /**
   * Set once in the constructor: true reads the enclosing namespace element, false reads a
   * selector suffix.
   */
  private final boolean myInPureNamespaceInvocation;

  public LessNamespaceCompletionProvider(boolean inPureNamespaceInvocation) {
    myInPureNamespaceInvocation = inPureNamespaceInvocation;
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
    final PsiElement position = parameters.getPosition();
    final Project project = position.getProject();

    if (myInPureNamespaceInvocation) {
      final LESSNamespace namespace = PsiTreeUtil.getParentOfType(position, LESSNamespace.class);
      // With no enclosing namespace element, namespace and prefix are both empty, so any non-empty
      // indexed name qualifies.
      final String namespaceString = namespace != null ? namespace.getNamespace() : "";
      final String prefix = namespace != null ? namespace.getPrefix() : "";

      addCompletions(result, position, project, namespace, namespaceString, prefix, parameters.getOriginalFile());
    }
    else {
      final CssSelectorList cssSelectorList = PsiTreeUtil.getParentOfType(position, CssSelectorList.class);
      final CssSelectorSuffix cssSelectorSuffix = PsiTreeUtil.getParentOfType(position, CssSelectorSuffix.class);

      if (cssSelectorList != null && cssSelectorSuffix != null) {
        final PsiElement simpleSelector = PsiTreeUtil.getParentOfType(cssSelectorSuffix, CssSimpleSelector.class);

        // Proceeds only when the suffix text equals the whole simple selector, e.g. ".ns" but not
        // "div.ns".
        if (simpleSelector != null && simpleSelector.getText().equals(cssSelectorSuffix.getText())) {
          final CssSelector[] selectors = cssSelectorList.getSelectors();

          // Selector lists with more than one selector, such as ".a, .b", get no completions.
          if (selectors.length == 1) {
            final CssSelector cssSelector = selectors[0];

            final String namespaceString = LESSUtil.getNamespaceForSelector(cssSelector, cssSelectorSuffix);
            final String prefix = LESSUtil.getSelectorPrefix(cssSelectorSuffix);

            // The selector suffix is passed as the context element that namespace matching checks
            // against.
            addCompletions(result, position, project, cssSelectorSuffix, namespaceString, prefix, parameters.getOriginalFile());
          }
        }
      }
    }
  }

  /**
   * Same index scan as the mixin provider's, minus the ignore set, and with an extra parameter
   * check per mixin.
   */
  private static void addCompletions(final CompletionResultSet result,
                                     final PsiElement position,
                                     final Project project,
                                     final @Nullable PsiElement mixinInvocation,
                                     final String invocationNamespace,
                                     final String prefix,
                                     final PsiFile file) {
    final GlobalSearchScope scope = CssUtil.getCompletionAndResolvingScopeForElement(position);
    // Used only for the valid flag on each lookup item; mixins in files that are not imported are
    // still added.
    final Collection<VirtualFile> importedFiles = CssUtil.getImportedFiles(file, position, false);

    for (String name : StubIndex.getInstance().getAllKeys(LessMixinIndex.KEY, project)) {
      if (!name.isEmpty() && name.startsWith(prefix)) {
        LessMixinIndex.process(name, project, scope, element -> {
          final LESSMixin mixin = (LESSMixin)element;

          // hasParameters is checked first, so matching runs only for mixins that declare no
          // parameters.
          if (!mixin.hasParameters() && LESSUtil.isMixinMatchesWithInvocation(mixin, mixinInvocation, invocationNamespace)) {
            final boolean validResult = importedFiles.contains(mixin.getContainingFile().getVirtualFile());
            result.addElement(LESSUtil.createMixinLookupItem(mixin, validResult));
          }
          // Always true, so processing never stops early and all mixins under each name are
          // examined.
          return true;
        });
      }
    }
  }
}

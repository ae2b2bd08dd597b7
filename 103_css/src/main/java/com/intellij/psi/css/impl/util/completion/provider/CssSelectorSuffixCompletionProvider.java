/*
 * Offers completion of CSS class or id selector names from three sources in a fixed order: indexed
 * selector suffixes of the requested type, the suffixes inside ampersand selectors, and names
 * found in HTML attributes. All three pass through the same optional name filter and add to the
 * same result set. Repeating completion (invocation count 2 or more) widens the first two sources
 * from the current stylesheet and its imports to the element's full completion scope; the HTML
 * source always uses the full scope.
 */
package com.intellij.psi.css.impl.util.completion.provider;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.css.CssSelectorSuffix;
import com.intellij.psi.css.CssSelectorSuffixType;
import com.intellij.psi.css.CssSimpleSelector;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.css.impl.stubs.index.CssIndexUtil;
import com.intellij.psi.css.impl.util.CssUtil;
import com.intellij.psi.css.util.CssCompletionUtil;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssSelectorSuffixCompletionProvider extends CompletionProvider<CompletionParameters> {

  /**
   * Only suffixes of this type (class or id) are offered, in every one of the three sources.
   */
  @NotNull
  private final CssSelectorSuffixType mySelectorSuffixType;
  /**
   * When present, a name is offered only if this returns true for it; null accepts every non-empty
   * name.
   */
  @Nullable
  private final Condition<String> myFilter;

  public CssSelectorSuffixCompletionProvider(@NotNull CssSelectorSuffixType selectorSuffixType) {
    this(selectorSuffixType, null);
  }

  public CssSelectorSuffixCompletionProvider(@NotNull CssSelectorSuffixType selectorSuffixType, @Nullable Condition<String> filter) {
    mySelectorSuffixType = selectorSuffixType;
    myFilter = filter;
  }

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull final CompletionResultSet result) {
    PsiElement position = parameters.getPosition();

    Project project = position.getProject();
    // Lookups are built against the host file, so completion inside an injected CSS fragment
    // relates entries to the enclosing file rather than the fragment.
    final PsiFile file = InjectedLanguageManager.getInstance(project).getTopLevelFile(parameters.getOriginalFile());

    GlobalSearchScope scope;
    // First invocation (count 0 or 1) limits the search to the current file and its imports and
    // advertises the shortcut for the wider search.
    if (parameters.getInvocationCount() < 2) {
      scope = getCompletionScope(position, parameters.getOriginalFile());

      result.addLookupAdvertisement("Press " + KeymapUtil.getFirstKeyboardShortcutText(
        ActionManager.getInstance().getAction("CodeCompletion")) + " again for selectors from all stylesheets");
    }
    else {
      // use the widest scope if invocation count is 2 or more
      scope = CssUtil.getCompletionAndResolvingScopeForElement(position);
    }

    CssSelectorSuffix suffix = PsiTreeUtil.getNonStrictParentOfType(position, CssSelectorSuffix.class);
    // Completion runs on a copy of the file, so the suffix under the caret is mapped back to its
    // original element; comparing against it below keeps the name being typed from being suggested
    // to itself.
    final CssSelectorSuffix originalSuffix = suffix != null ? (CssSelectorSuffix)CompletionUtil.getOriginalOrSelf(suffix) : null;

    CssIndexUtil.processAllSelectorSuffixes(mySelectorSuffixType, project, scope, (name, selectorSuffix) -> {
      if (StringUtil.isNotEmpty(name) && selectorSuffix != originalSuffix &&
          (myFilter == null || myFilter.value(name))) {
        result.addElement(CssCompletionUtil.lookupForSelectorSuffix(name, selectorSuffix, selectorSuffix, file));
      }

      return true;
    });

    // Ampersand selectors are visited whole, so each suffix's type is checked here; the
    // cancellation check keeps long scans responsive.
    CssIndexUtil.processAmpersandSelectors(project, scope, selector -> {
      for (CssSimpleSelector simpleSelector : selector.getSimpleSelectors()) {
        for (CssSelectorSuffix selectorSuffix : simpleSelector.getSelectorSuffixes()) {
          ProgressIndicatorProvider.checkCanceled();

          String name = selectorSuffix.getName();
          if (StringUtil.isNotEmpty(name) && mySelectorSuffixType == selectorSuffix.getType() &&
              (myFilter == null || myFilter.value(name))) {
            result.addElement(CssCompletionUtil.lookupForSelectorSuffix(name, selectorSuffix, selector, file));
          }
        }
      }

      return true;
    });

    // HTML attribute names are searched in the full scope regardless of invocation count,
    // replacing the narrower scope chosen above.
    scope = CssUtil.getCompletionAndResolvingScopeForElement(position);
    CssIndexUtil.processSelectorNamesFromHtmlAttributes(project, scope, selectorSuffix -> {
      // A value of length 0 or 1 is at most the bare mark, which would give an empty name.
      if (selectorSuffix.length() < 2) return true;

      if (mySelectorSuffixType == CssSelectorSuffixType.CLASS && StringUtil.startsWithChar(selectorSuffix, '.') ||
          mySelectorSuffixType == CssSelectorSuffixType.ID && StringUtil.startsWithChar(selectorSuffix, '#')) {
        // Drops the leading mark, e.g. ".btn" becomes "btn" and "#main" becomes "main".
        String suffixName = selectorSuffix.substring(1);
        if (myFilter == null || myFilter.value(suffixName)) {
          result.addElement(CssCompletionUtil.lookupForSelectorSuffixFromHtml(suffixName, mySelectorSuffixType, null, project));
        }
      }

      return true;
    });
  }

  /**
   * For a stylesheet backed by a virtual file, the scope is that file plus the files it imports;
   * otherwise, such as a non-stylesheet file or one with no virtual file, only the file itself.
   */
  @NotNull
  private static GlobalSearchScope getCompletionScope(@NotNull PsiElement position, @NotNull PsiFile file) {
    Project project = position.getProject();
    if (file instanceof StylesheetFile) {
      VirtualFile virtualFile = file.getVirtualFile();
      if (virtualFile != null) {
        Set<VirtualFile> importedFiles = ContainerUtil.newHashSet(virtualFile);
        importedFiles.addAll(CssUtil.getImportedFiles(file, position, false));
        GlobalSearchScope scope = GlobalSearchScope.filesScope(project, importedFiles);
        //noinspection ConstantConditions
        return scope;
      }
    }

    GlobalSearchScope scope = GlobalSearchScope.fileScope(file);
    //noinspection ConstantConditions
    return scope;
  }
}

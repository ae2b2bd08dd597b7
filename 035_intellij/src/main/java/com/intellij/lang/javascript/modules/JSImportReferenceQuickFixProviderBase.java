/*
 * Attaches module import quick fixes to unresolved-reference errors in JavaScript files. Both
 * updateError entry points screen the node first: a bare reference or a capitalized unresolved JSX
 * tag, outside XML attribute values, and not a well-known predefined name. They then build a
 * ModuleReferenceInfo and ask the subclass's createSuggester for a suggester.
 * processResolvedElements uses shouldAddFixes to confirm nothing already resolves the name,
 * collects the suggester's fixes, rewrites the error message and adds the filtered fixes to the
 * ErrorInfo.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.validation.JSUnresolvedReferenceErrorUpdater;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.util.SmartList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSImportReferenceQuickFixProviderBase implements JSUnresolvedReferenceErrorUpdater {
  @Override
  public void updateError(@NotNull ErrorInfo info, @NotNull JSReferenceExpression node, ResolveResult @NotNull [] resolveResults, boolean isTypeContext) {
    // Qualified references such as a.b are skipped, so only bare names get import fixes.
    if (node.getQualifier() != null) {
      return;
    }
    if (DialectDetector.isJavaScript(node.getContainingFile()) && checkContext(node)) {
      // For an ES5 assignment target this yields ERROR, and the check below then drops the node
      // without fixes.
      ProblemHighlightType unresolvedReferenceHighlightType = getUnresolvedReferenceHighlightType(node);
      if (!ProblemHighlightType.LIKE_UNKNOWN_SYMBOL.equals(unresolvedReferenceHighlightType)) {
        return;
      }
      // Names on the well-known predefined list never get import suggestions.
      if (JSChangeUtil.isWellKnownPredefined(StringUtil.notNullize(node.getText()))) {
        return;
      }
      ModuleReferenceInfo moduleReferenceInfo = new JSModuleReferenceExpressionInfo(node);
      // Processing stops when the reference info derives no context name.
      if (moduleReferenceInfo.getContextName() == null) {
        return;
      }
      // The parent name is screened against the same predefined list as the reference text.
      if (JSChangeUtil.isWellKnownPredefined(StringUtil.notNullize(moduleReferenceInfo.getParentName()))) {
        return;
      }

      JsModulesSuggester modulesSuggester = createSuggester(node, moduleReferenceInfo, resolveResults);
      if (modulesSuggester == null) return;
      processResolvedElements(node, moduleReferenceInfo, modulesSuggester, resolveResults, info);
    }
  }

  /**
   * Returns false only when the node sits in embedded JavaScript whose parent is an XML attribute
   * value; without embedded content it returns true.
   */
  private static boolean checkContext(PsiElement node) {
    final JSEmbeddedContent embeddedContent = PsiTreeUtil.getParentOfType(node, JSEmbeddedContent.class);
    if (embeddedContent != null) {
      PsiElement parent = embeddedContent.getParent();
      return parent.getNode().getElementType() != XmlElementType.XML_ATTRIBUTE_VALUE;
    }
    return true;
  }

  /**
   * Returning null means no fixes are offered for this node.
   */
  protected abstract @Nullable JsModulesSuggester createSuggester(@NotNull PsiElement node,
                                                                  @NotNull ModuleReferenceInfo moduleReferenceInfo,
                                                                  ResolveResult @NotNull [] resolveResults);

  @Override
  public void updateError(@NotNull ErrorInfo info, final @NotNull JSXmlLiteralExpression node) {
    if (isJsxSupported(node) && DialectDetector.isJavaScript(node.getContainingFile()) && checkContext(node)) {
      String name = node.getName();
      // Only capitalized tag names, e.g. Button but not div, are treated as importable components.
      if (!StringUtil.isCapitalized(name)) {
        return;
      }
      boolean isResolved = JSXHarmonyLanguageDialect.areReferencesResolvedOrEmpty(node);

      if (isResolved) {
        return;
      }
      ModuleReferenceInfo moduleReferenceInfo = new JSLiteralExpressionReferenceInfo(node);
      // JSX tags carry no resolve results, so an empty array is passed, and shouldAddFixes reaches
      // its empty-results branch unless an earlier check rejects it.
      JsModulesSuggester modulesSuggester = createSuggester(node, moduleReferenceInfo, ResolveResult.EMPTY_ARRAY);
      if (modulesSuggester == null) return;
      processResolvedElements(node, moduleReferenceInfo, modulesSuggester, ResolveResult.EMPTY_ARRAY, info);
    }
  }

  private static void processResolvedElements(@NotNull PsiElement node, @NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull JsModulesSuggester modulesSuggester, ResolveResult @NotNull [] resolveResults, @NotNull ErrorInfo info) {
    if (!shouldAddFixes(node, resolveResults, modulesSuggester)) {
      return;
    }
    Collection<LocalQuickFix> newFixes = modulesSuggester.findFixes(resolveResults);

    if (newFixes.isEmpty()) {
      return;
    }

    // The message is built from the full fix set before it is filtered or truncated.
    info.updateMessage(modulesSuggester.getMessage(newFixes));

    Collection<LocalQuickFix> fixes = sortAndFilter(newFixes, moduleReferenceInfo);
    info.addAll(fixes);
  }

  /**
   * Keeps only CommonJS fixes whose path equals the context name or lies below it, e.g. for
   * "lodash" it keeps "lodash" and "lodash/map" but not "lodash-es". If none match, it returns the
   * first ten fixes in iteration order, or the input itself when there are ten or fewer.
   */
  public static @NotNull Collection<LocalQuickFix> sortAndFilter(@NotNull Collection<LocalQuickFix> fixes, ModuleReferenceInfo moduleReferenceInfo) {
    List<LocalQuickFix> sublist = new SmartList<>();
    for (LocalQuickFix fix : fixes) {
      if (fix instanceof ImportCommonJSModuleFix) {
        String path = ((ImportCommonJSModuleFix)fix).getPath();
        if (path.equals(moduleReferenceInfo.getContextName()) || path.startsWith(moduleReferenceInfo.getContextName() + "/")) {
          sublist.add(fix);
        }
      }
    }
    if (!sublist.isEmpty()) {
      return sublist;
    }
    if (fixes.size() > 10) {
      // The copy gives the collection an index order so a ten-element view can be cut from it.
      return new ArrayList<>(fixes).subList(0, 10);
    }

    return fixes;
  }

  /**
   * ERROR is returned only for an unqualified reference that is the target of a definition
   * expression in ES5 code. Every other case gets LIKE_UNKNOWN_SYMBOL.
   */
  private static ProblemHighlightType getUnresolvedReferenceHighlightType(JSReferenceExpression node) {
    if (node.getQualifier() == null && node.getParent() instanceof JSDefinitionExpression && JSResolveUtil.isEcmaScript5(node)) {
      return ProblemHighlightType.ERROR;
    }
    return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
  }

  /**
   * Rejects fixes when resolution hit too many candidates, when LocalReferenceResolver accepts the
   * results, or when any result is valid or resolved globally. An empty array that passes the
   * first two checks allows fixes.
   */
  private static boolean shouldAddFixes(@NotNull PsiElement refExpression, ResolveResult @NotNull [] resolveResults, @NotNull JsModulesSuggester modulesSuggester) {
    if (JSResolveResult.isTooManyCandidatesResult(resolveResults)) {
      return false;
    }
    PsiFile file = refExpression.getContainingFile();
    if (new LocalReferenceResolver(file).checkResolveResults(resolveResults)) {
      return false;
    }
    if (resolveResults.length == 0) {
      return true;
    }
    for (ResolveResult result : resolveResults) {
      if (result.isValidResult()) {
        return false;
      }
      if (modulesSuggester.isResolvedGlobally(result)) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when the HTML library is mapped into scope for the given file.
   */
  public static boolean isForBrowser(@NotNull Project project, @NotNull VirtualFile vf) {
    JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    return mappings.isLibraryInScopeFor(vf, "HTML");
  }

  /**
   * Subclasses may override this to change which files get JSX tag handling.
   */
  protected boolean isJsxSupported(@NotNull PsiElement node) {
    return DialectDetector.isJSX(node.getContainingFile());
  }
}

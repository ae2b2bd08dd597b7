/*
 * Inspection visitor that finds unqualified JavaScript references and capitalized JSX tags that do
 * not resolve, and reports them with quick fixes that import a module. Both visit methods filter
 * the element, build a ModuleReferenceInfo and ask the subclass for a JsModulesSuggester. They
 * then hand off to processResolvedElements, which decides whether to report, collects the fixes,
 * narrows them to the referenced module and registers problems. State shared within an inspection
 * session is kept in the session's user data: the set of predefined library files is computed once
 * and reused, and in batch runs the variable names already offered stop a second report.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSXHarmonyLanguageDialect;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.e4x.impl.JSXmlLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSBaseModulesDependenciesElementVisitor extends JSElementVisitor {
  /**
   * Session user-data key for the cached set of library files whose global definitions count as
   * resolving a name.
   */
  private static final Key<Set<VirtualFile>> ourPredefinedLibrariesKey = Key.create("NodeJs.Predefined.Libraies");
  /**
   * Session user-data key for the variable names that import fixes have already been offered for
   * in a batch run.
   */
  private static final Key<Set<String>> ourDefines = Key.create("NodeJs.Defined.Variables");

  protected final LocalInspectionToolSession mySession;

  private final ProblemsHolder myHolder;
  /**
   * When false, checkDefines lets each variable name be reported only once per session.
   */
  private final boolean myOnTheFly;

  public JSBaseModulesDependenciesElementVisitor(final LocalInspectionToolSession session, final ProblemsHolder holder, final boolean onTheFly) {
    // Adds to the static set shared by every instance. The set is concurrent, and adding names
    // that are already present leaves it unchanged.
    BROWSER_GLOBALS.add("document");
    BROWSER_GLOBALS.add("navigator");
    BROWSER_GLOBALS.add("screen");
    BROWSER_GLOBALS.add("history");
    BROWSER_GLOBALS.add("location");
    mySession = session;
    myHolder = holder;
    myOnTheFly = onTheFly;
  }

  @Override
  public void visitJSReferenceExpression(@NotNull JSReferenceExpression node) {
    if (!DialectDetector.isJavaScript(node.getContainingFile())) {
      return;
    }

    final JSExpression qualifier = node.getQualifier();
    // Only bare identifiers are considered, so a.b never triggers a module suggestion.
    if (qualifier != null) {
      return;
    }

    final ProblemHighlightType unresolvedReferenceHighlightType = getUnresolvedReferenceHighlightType(node);
    // The ERROR type is returned only for an unqualified ES5 assignment target such as x = 1;
    // those elements are skipped here.
    if (!ProblemHighlightType.LIKE_UNKNOWN_SYMBOL.equals(unresolvedReferenceHighlightType)) {
      return;
    }

    // Module-system words and browser globals such as require, window or document are never
    // offered as modules.
    if (predefinedModulesWords(StringUtil.notNullize(node.getText()))) {
      return;
    }

    ModuleReferenceInfo moduleReferenceInfo = new JSModuleReferenceExpressionInfo(node);
    // Without a module name there is nothing to import.
    if (moduleReferenceInfo.getModuleName() == null) {
      return;
    }

    if (predefinedModulesWords(StringUtil.notNullize(moduleReferenceInfo.getTopLevelMember()))) {
      return;
    }

    final JsModulesSuggester modulesSuggester = createSuggester(node, moduleReferenceInfo);
    if (modulesSuggester == null) {
      return;
    }

    // The resolve results decide, through shouldAddFixes, whether the name already counts as
    // defined.
    final ResolveResult[] resolveResults = node.multiResolve(false);
    processResolvedElements(node, moduleReferenceInfo, modulesSuggester, resolveResults);
  }

  @Override
  public void visitJSLiteralExpression(JSLiteralExpression node) {
    // Only JSX tags in JSX files are handled. Names that are not capitalized, such as div, are
    // skipped.
    if (node instanceof JSXmlLiteralExpressionImpl && DialectDetector.isJSX(node.getContainingFile())) {
      final String name = node.getName();
      if (!StringUtil.isCapitalized(name)) {
        return;
      }

      JSXmlLiteralExpressionImpl xmlLiteralExpression = (JSXmlLiteralExpressionImpl)node;
      boolean isResolved = JSXHarmonyLanguageDialect.areReferencesResolvedOrEmpty(xmlLiteralExpression);
      if (isResolved) {
        return;
      }

      ModuleReferenceInfo moduleReferenceInfo = new JSLiteralExpressionReferenceInfo(xmlLiteralExpression);
      JsModulesSuggester modulesSuggester = createSuggester(node, moduleReferenceInfo);
      if (modulesSuggester == null) {
        return;
      }

      // An empty results array is passed because areReferencesResolvedOrEmpty has already shown
      // that the tag does not resolve.
      processResolvedElements(node, moduleReferenceInfo, modulesSuggester, ResolveResult.EMPTY_ARRAY);
    }
  }

  private void processResolvedElements(@NotNull PsiElement node,
                                       @NotNull ModuleReferenceInfo moduleReferenceInfo,
                                       @NotNull JsModulesSuggester modulesSuggester,
                                       @NotNull ResolveResult[] resolveResults) {
    if (shouldAddFixes(node, resolveResults, modulesSuggester)) {
      final String inspectionText = getInspectionText();
      modulesSuggester.findFixes(resolveResults, cacheAndGetPredefinedLibraries(myHolder.getProject(), mySession));

      if (modulesSuggester.isEmpty()) return;
      List<Pair<PsiElement, List<LocalQuickFix>>> fixes = modulesSuggester.getFixes();
      for (int i = 0; i < fixes.size(); i++) {
        Pair<PsiElement, List<LocalQuickFix>> pair = fixes.get(i);
        List<LocalQuickFix> list = pair.getSecond();
        list = sortAndFilter(list, moduleReferenceInfo);
        // An empty filtered list ends the whole loop, not just this pair, so later pairs are not
        // reported.
        if (list.isEmpty()) return;

        // The define check runs only for the first pair. In a batch run, a variable name already
        // recorded in this session stops reporting for every pair.
        if (i == 0 && !checkDefines(mySession, list)) return;

        PsiElement currentElement = pair.getFirst();
        ProblemHighlightType highlightType = getProblemHighlightType(currentElement);
        final PsiReference reference = currentElement.getReference();
        // Elements without a reference get no problem registered.
        if (reference != null) {
          myHolder.registerProblemForReference(reference,
                                               highlightType,
                                               inspectionText,
                                               list.toArray(LocalQuickFix.EMPTY_ARRAY));
        }
      }
    }
  }

  private static ProblemHighlightType getProblemHighlightType(PsiElement element) {
    if (element instanceof JSReferenceExpression) {
      ResolveResult[] results = ((JSReferenceExpression)element).multiResolve(false);
      // Exactly one result that is not valid gives INFORMATION. Zero, several, or a single valid
      // result gives GENERIC_ERROR_OR_WARNING.
      return results.length == 1 && !results[0].isValidResult() ? ProblemHighlightType.INFORMATION : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    }
    return ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
  }

  protected abstract String getInspectionText();

  @Nullable
  protected abstract JsModulesSuggester createSuggester(@NotNull PsiElement node, @NotNull ModuleReferenceInfo moduleReferenceInfo);

  /**
   * Keeps only CommonJS import fixes whose path equals the module name or lies below it. For
   * module lodash, the paths lodash and lodash/fp are kept, but lodashx is not. Kept fixes stay in
   * input order. If none match, the input list is returned as is, so the result is empty only when
   * the input was.
   */
  @NotNull
  public static List<LocalQuickFix> sortAndFilter(@NotNull List<LocalQuickFix> fixes, ModuleReferenceInfo moduleReferenceInfo) {
    List<LocalQuickFix> sublist = new ArrayList<>();
    for (final LocalQuickFix fix : fixes) {
      if (fix instanceof ImportCommonJSModuleFix) {
        String path = ((ImportCommonJSModuleFix)fix).getPath();
        if (path.equals(moduleReferenceInfo.getModuleName()) || path.startsWith(moduleReferenceInfo.getModuleName() + "/")) {
          sublist.add(fix);
        }
      }
    }

    return !sublist.isEmpty() ? sublist : fixes;
  }

  private static ProblemHighlightType getUnresolvedReferenceHighlightType(JSReferenceExpression node) {
    // Only an unqualified name that is the target of a definition, in ES5 code, gets ERROR.
    if (node.getQualifier() == null && node.getParent() instanceof JSDefinitionExpression && JSResolveUtil.isEcmaScript5(node)) return ProblemHighlightType.ERROR;
    return ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
  }

  private static boolean predefinedModulesWords(@NotNull String text) {
    // Browser globals are compared after lowercasing, so Document also matches. The other words
    // must match exactly.
    return "require".equals(text) || "define".equals(text) || "module".equals(text) || "exports".equals(text)
           || "window".equals(text) || "global".equals(text)
           || "arguments".equals(text) || BROWSER_GLOBALS.contains(text.toLowerCase());
  }

  private boolean shouldAddFixes(@NotNull PsiElement refExpression,
                                 @NotNull ResolveResult[] resolveResults,
                                 JsModulesSuggester modulesSuggester) {

    final PsiFile file = refExpression.getContainingFile();

    // If the file resolves the name locally, it is defined and no fix is offered. An empty result
    // set means the name is plainly unresolved.
    if (new LocalReferenceResolver(file).checkResolveResults(resolveResults)) return false;
    if (resolveResults.length == 0) return true;

    for (ResolveResult result : resolveResults) {
      // Any result reached through an ES6 import, or defined globally by a predefined library
      // file, counts as already satisfied.
      if (result instanceof JSResolveResult && ((JSResolveResult)result).wasES6ImportUsed()) return false;
      if (modulesSuggester.isResolvedGlobally(result, cacheAndGetPredefinedLibraries(myHolder.getProject(), mySession))) return false;
    }

    return true;
  }

  /**
   * Static and shared by every visitor instance; its entries are added in the constructor.
   */
  private static final Set<String> BROWSER_GLOBALS = ContainerUtil.newConcurrentSet();

  private boolean checkDefines(@NotNull LocalInspectionToolSession session, @NotNull List<LocalQuickFix> fixes) {
    // On-the-fly runs always report.
    if (myOnTheFly) return true;

    if (fixes.isEmpty()) return false;

    Set<String> data = session.getUserData(ourDefines);
    // Casts the first fix to ImportJSModuleBaseFix to read its variable name. Recording the name
    // means a later element that needs the same variable in this session returns false here.
    String varName = ((ImportJSModuleBaseFix)fixes.get(0)).getVarName();
    if (data != null && data.contains(varName)) return false;

    // An existing set is changed in place. A new set is stored in the session on first use.
    data = data == null ? new HashSet<>() : data;
    data.add(varName);
    session.putUserData(ourDefines, data);
    return true;
  }
  
  @NotNull
  public static Set<VirtualFile> cacheAndGetPredefinedLibraries(final Project project, final LocalInspectionToolSession session) {
    Set<VirtualFile> libraryFiles = session.getUserData(ourPredefinedLibrariesKey);
    // The set is cached per session, so library lookups run only on the first call.
    if (libraryFiles != null) return libraryFiles;

    // Starts from the project's required library files, then adds files with global definitions
    // from the libraries linked to the session's file. A file without a VirtualFile gets only the
    // required files.
    libraryFiles = ContainerUtil.newHashSet(JSLibraryManager.getInstance(project).getRequiredLibraryFiles());
    final PsiFile psiFile = session.getFile();
    final VirtualFile file = psiFile.getVirtualFile();
    if (file != null) {
      final JSLibraryMappings libraryMappings = JSLibraryMappings.getInstance(psiFile.getProject());
      final Set<VirtualFile> result = libraryFiles;
      libraryMappings.iterateOverAssociatedLibraries(file, model -> (model).collectFilesWithGlobalDefinitions(result));
    }
    session.putUserData(ourPredefinedLibrariesKey, libraryFiles);
    return libraryFiles;
  }

  public static boolean isForBrowser(@NotNull Project project, @NotNull VirtualFile vf) {
    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);

    // True when the library named HTML is in scope for the given file.
    return mappings.isLibraryInScopeFor(vf, "HTML");
  }
}

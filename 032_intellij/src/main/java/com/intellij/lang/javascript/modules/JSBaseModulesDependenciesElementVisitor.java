/*
 * Reports unqualified JavaScript references that look like unresolved module members, and attaches
 * quick fixes that import or install a module. visitJSReferenceExpression filters out qualified
 * names, predefined words and references that already resolve. It then asks the suggester built by
 * createSuggester for fixes and registers a problem for each reference it returns. Two values are
 * cached in the inspection session and shared by every visit in it. One is the set of predefined
 * library files, built once by initPredefinedLibraries. The other, in batch mode, is the set of
 * variable names already offered by checkDefines.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.javascript.nodejs.library.NodeJsCoreLibraryManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.library.JSLibraryManager;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSBaseModulesDependenciesElementVisitor extends JSElementVisitor {
  /**
   * Session key for the predefined library files, computed once per session.
   */
  private static final Key<Set<VirtualFile>> ourPredefinedLibrariesKey = Key.create("NodeJs.Predefined.Libraies");
  /**
   * Session key for variable names already proposed by an import fix during a batch run.
   */
  private static final Key<Set<String>> ourDefines = Key.create("NodeJs.Defined.Variables");

  protected final LocalInspectionToolSession mySession;
  private final ProblemsHolder myHolder;
  private final boolean myOnTheFly;
  /**
   * Resolve results of the current node, set by isNotResolved and then handed to the suggester.
   */
  private ResolveResult[] myResolveResults;
  protected JSReferenceExpression myNode;
  protected ModuleReferenceInfo myModuleReferenceInfo;

  public JSBaseModulesDependenciesElementVisitor(final LocalInspectionToolSession session,
                                                 final ProblemsHolder holder,
                                                 final boolean onTheFly) {
    // Fills the shared static set of browser global names that predefinedModulesWords ignores.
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
  public void visitJSReferenceExpression(final JSReferenceExpression node) {
    myNode = node;

    if (!DialectDetector.isJavaScript(node.getContainingFile())) return;
    final JSExpression qualifier = node.getQualifier();
    if (qualifier != null) return;
    final ProblemHighlightType type = getUnresolvedReferenceHighlightType(node);
    // Anything other than LIKE_UNKNOWN_SYMBOL, namely an ES5 assignment target, is left to other
    // inspections.
    if (!ProblemHighlightType.LIKE_UNKNOWN_SYMBOL.equals(type)) return;
    if (predefinedModulesWords(StringUtil.notNullize(node.getText()))) return;
    myModuleReferenceInfo = new ModuleReferenceInfo(node);
    if (myModuleReferenceInfo.getModuleName() == null) return;
    // Both the reference text and the top-level member it names must avoid the predefined words;
    // for example, "exports" as the top-level member stops the check.
    if (predefinedModulesWords(StringUtil.notNullize(myModuleReferenceInfo.getTopLevelMember()))) return;

    final JsModulesSuggester modulesSuggester = createSuggester();
    if (modulesSuggester == null) return;

    final boolean noCompleteResolve = isNotResolved(modulesSuggester);

    if (noCompleteResolve) {
      modulesSuggester.findFixes(myResolveResults,
                                 ContainerUtil.notNullize(mySession.getUserData(ourPredefinedLibrariesKey)));
      final String inspectionText = getInspectionText();
      if (modulesSuggester.isEmpty()) {
        // With no candidate fixes, a plain warning is registered only if the suggester asks for
        // one.
        if (modulesSuggester.warnWithoutVariants()) myHolder.registerProblemForReference(myNode,
                                                                                         ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                                         inspectionText);
        return;
      }
      List<Pair<JSReferenceExpression, List<LocalQuickFix>>> fixes = modulesSuggester.getFixes();
      for (int i = 0; i < fixes.size(); i++) {
        Pair<JSReferenceExpression, List<LocalQuickFix>> pair = fixes.get(i);
        List<LocalQuickFix> list = pair.getSecond();

        list = sortAndFilter(list, myModuleReferenceInfo);
        // An empty list after filtering ends the whole loop, so later references get no problem
        // either.
        if (list.isEmpty()) return;
        // Only the first reference goes through the duplicate-variable check; if it fails, nothing
        // is registered.
        if (i == 0 && !checkDefines(mySession, list)) return;

        myHolder.registerProblemForReference(pair.getFirst(), ProblemHighlightType.GENERIC_ERROR_OR_WARNING, inspectionText,
                                             list.toArray(new LocalQuickFix[list.size()]));
      }
    }
  }

  protected abstract String getInspectionText();


  @Nullable
  protected abstract JsModulesSuggester createSuggester();

  /**
   * Sorts the list in place by fix text, casting each fix to IntentionAction. It then keeps only
   * the CommonJS imports whose path is the module name or lies under it. For module "lodash",
   * paths "lodash" and "lodash/fp" stay, but "lodash-es" does not. If none match, the whole sorted
   * list is returned.
   */
  private static List<LocalQuickFix> sortAndFilter(@NotNull List<LocalQuickFix> fixes, ModuleReferenceInfo moduleReferenceInfo) {
    Collections.sort(fixes, new Comparator<LocalQuickFix>() {
      @Override
      public int compare(LocalQuickFix o1, LocalQuickFix o2) {
        return ((IntentionAction)o1).getText().compareTo(((IntentionAction)o2).getText());
      }
    });
    List<LocalQuickFix> sublist = new ArrayList<LocalQuickFix>();
    for (LocalQuickFix fix : fixes) {
      if (fix instanceof ImportCommonJSModuleFix) {
        final String path = ((ImportCommonJSModuleFix)fix).getPath();
        if (path.equals(moduleReferenceInfo.getModuleName()) || path.startsWith(moduleReferenceInfo.getModuleName() + "/")) {
          sublist.add(fix);
        }
      }
    }
    if (!sublist.isEmpty()) return sublist;

    return fixes;
  }

  private static ProblemHighlightType getUnresolvedReferenceHighlightType(final JSReferenceExpression node) {
    ProblemHighlightType highlightType = ProblemHighlightType.LIKE_UNKNOWN_SYMBOL;
    // Makes an unqualified assignment target in ES5 code an ERROR, which
    // visitJSReferenceExpression then skips.
    if (node.getQualifier() == null && node.getParent() instanceof JSDefinitionExpression && JSResolveUtil.isEcmaScript5(node)) {
      highlightType = ProblemHighlightType.ERROR;
    }
    return highlightType;
  }

  private static boolean predefinedModulesWords(@NotNull final String text) {
    return "require".equals(text) || "define".equals(text) ||
           "module".equals(text) || "exports".equals(text) || "window".equals(text) || "global".equals(text) ||
           "arguments".equals(text) || BROWSER_GLOBALS.contains(text.toLowerCase());
  }

  private static final Set<String> BROWSER_GLOBALS = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Returns false when the reference should not be reported. That happens if the local resolver
   * accepts the results, any result came through an ES6 import, or the suggester counts a result
   * as resolved globally. With zero results it returns true.
   */
  private boolean isNotResolved(JsModulesSuggester modulesSuggester) {
    myResolveResults = myNode.multiResolve(false);

    final LocalReferenceResolver resolver = new LocalReferenceResolver(myNode.getContainingFile());
    if (resolver.checkResolveResults(myNode, myResolveResults)) {
      return false;
    }
    // Runs before the zero-results return, so the session cache is already filled when findFixes
    // reads it.
    initPredefinedLibraries();

    if (myResolveResults.length == 0) return true;

    for (ResolveResult result : myResolveResults) {
      if (result instanceof JSResolveResult && ((JSResolveResult)result).wasES6ImportUsed()) return false;
      if (modulesSuggester.isResolvedGlobally(result, mySession.getUserData(ourPredefinedLibrariesKey))) {
        return false;
      }
    }
    return true;
  }

  private boolean checkDefines(@NotNull LocalInspectionToolSession session, @NotNull List<LocalQuickFix> fixes) {
    // On-the-fly checks never suppress duplicates; only batch runs track names across the session.
    if (myOnTheFly) return true;
    if (fixes.isEmpty()) return false;
    Set<String> data = session.getUserData(ourDefines);
    // The first fix must be an ImportJSModuleBaseFix; its variable name is recorded. A second
    // reference suggesting the same name in the same batch session is then dropped.
    final String varName = ((ImportJSModuleBaseFix)fixes.get(0)).getVarName();

    if (data != null && data.contains(varName)) {
      return false;
    }
    data = data == null ? new HashSet<String>() : data;
    data.add(varName);
    session.putUserData(ourDefines, data);
    return true;
  }


  private void initPredefinedLibraries() {
    Set<VirtualFile> predefinedLibraries = mySession.getUserData(ourPredefinedLibrariesKey);
    if (predefinedLibraries != null) return;
    // Library files mapped to this file, plus the required core libraries, minus the Node core
    // modules. The result is stored so later visits in the session reuse it.
    predefinedLibraries = new HashSet<VirtualFile>();

    final PsiFile psiFile = mySession.getFile();
    final JSLibraryManager jsLibraryManager = JSLibraryManager.getInstance(psiFile.getProject());
    final Set<VirtualFile> librariesForFile = jsLibraryManager.getLibraryMappings().getLibraryFilesFor(psiFile.getVirtualFile());

    predefinedLibraries.addAll(librariesForFile);
    predefinedLibraries.addAll(JSCorePredefinedLibrariesProvider.getAllRequiredLibraryFiles());
    predefinedLibraries.removeAll(NodeJsCoreLibraryManager.getInstance(psiFile.getProject()).getCoreModules());
    mySession.putUserData(ourPredefinedLibrariesKey, predefinedLibraries);
  }

  public static boolean isForBrowser(@NotNull final Project project, @NotNull final VirtualFile vf) {
    final JSLibraryMappings mappings = JSLibraryMappings.getInstance(project);
    // True when a library scoped to "HTML" applies to the file.
    return mappings.isLibraryInScopeFor(vf, "HTML");
  }
}

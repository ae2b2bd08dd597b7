/*
 * Turns module search results for an unresolved reference into import quick fixes. findFixes
 * returns nothing inside an AMD definition. Otherwise it searches Node-style modules, using the
 * predefined library files, and makes one fix per candidate. When the reference info names a
 * parent reference, it also adds fixes that import that parent name as a specifier and rewrite the
 * reference. getMessage chooses between import and require wording.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.dialects.JSHandlersFactory;
import com.intellij.lang.javascript.modules.imports.JSImportCandidate;
import com.intellij.lang.javascript.modules.imports.JSImportCandidateWithExecutor;
import com.intellij.lang.javascript.modules.imports.JSImportDescriptor;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.modules.imports.JSModuleDescriptor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSImportModulesSuggester implements JsModulesSuggester {
  /**
   * Computed once from the node at construction and shared by the global-resolution check and
   * every search.
   */
  protected final @NotNull Set<VirtualFile> myPredefinedFiles;
  protected final @NotNull ModuleReferenceInfo myModuleReferenceInfo;
  protected final @NotNull PsiElement myNode;

  public JSImportModulesSuggester(@NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull PsiElement node) {
    myPredefinedFiles = JsModulesSuggester.getPredefinedLibraries(node);
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
  }

  @Override
  public boolean isResolvedGlobally(@NotNull ResolveResult result) {
    return NodeModuleUtil.isResolvedGloballyCommonJS(result, myPredefinedFiles);
  }

  protected @NotNull List<? extends JSImportCandidateWithExecutor> find(ResolveResult @NotNull [] resolveResults) {
    // A new searcher is built for each call from the stored reference info, node and library
    // files.
    return (new NodeJSModulesSearcher(myModuleReferenceInfo, myNode, resolveResults, myPredefinedFiles)).find();
  }

  @Override
  public @NotNull List<LocalQuickFix> findFixes(ResolveResult @NotNull [] resolveResults) {
    // Inside an AMD definition no import fix is offered at all.
    if (NodeModuleUtil.isWrappedInAmdDefinition(myNode)) return Collections.emptyList();

    List<? extends JSImportCandidateWithExecutor> descriptors = find(resolveResults);
    return toFixes(descriptors);
  }

  /**
   * Overridable hook; by default each candidate becomes one untailed fix, plus any tail fixes.
   */
  protected @NotNull List<LocalQuickFix> toFixes(@NotNull List<? extends JSImportCandidateWithExecutor> descriptors) {
    return createFixes(descriptors);
  }

  @Override
  public @Nullable String getMessage(@NotNull Collection<LocalQuickFix> fixes) {
    if (fixes.isEmpty()) return null;
    // Import wording when ES6 imports are available at the node, otherwise require wording; null
    // when there is nothing to offer.
    return JSHandlersFactory.isES6ImportAvailable(myNode) ?
           JavaScriptBundle.message("js.inspection.missing.import") :
           JavaScriptBundle.message("node.js.missing.require");
  }

  private @NotNull List<LocalQuickFix> createFixes(@NotNull List<? extends JSImportCandidateWithExecutor> candidates) {
    List<LocalQuickFix> result = new ArrayList<>();
    // These primary fixes carry no tail, so they add the import without rewriting the reference.
    JSPlaceTail tail = null;
    // The question hint is requested only when exactly one candidate exists and the reference info
    // asks for it; with several candidates the user must choose.
    boolean hint = candidates.size() == 1 && myModuleReferenceInfo.needHint();
    for (JSImportCandidateWithExecutor candidate : candidates) {
      result.add(new JSImportModuleFix(myNode, candidate, tail, hint));
    }

    final PsiElement parent = myModuleReferenceInfo.getParentRef();
    final String name = myModuleReferenceInfo.getParentName();

    // Tail fixes are added only when both the parent reference and its name are known.
    if (parent != null && name != null) {
      addTailCandidates(candidates, result, parent, name);
    }
    return result;
  }

  private void addTailCandidates(@NotNull List<? extends JSImportCandidateWithExecutor> descriptors,
                                 @NotNull List<LocalQuickFix> result,
                                 @NotNull PsiElement parent,
                                 @NotNull String name) {
    Project project = myNode.getProject();
    for (JSImportCandidateWithExecutor candidateWithExecutor : descriptors) {
      final JSImportCandidate candidate = candidateWithExecutor.getCandidate();
      final JSImportDescriptor descriptor = candidate.getDescriptor();
      if (descriptor == null) continue;
      JSImportExportType type = descriptor.getImportType();
      // In an instance context, non-specifier imports produce no tail fix. Together with the next
      // check, only non-specifier imports outside that context get one, and specifier imports
      // never do.
      if (!type.isSpecifier()) {
        if (myModuleReferenceInfo.getContext() == JSContext.INSTANCE) continue;
      }
      if (!type.isSpecifier()) {
        // The parent is held through a smart pointer so the tail can still locate it after PSI
        // edits made before the fix is applied.
        JSPlaceTail tail = new JSPlaceTail(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(parent), name);
        VirtualFile file = candidate.getElementFile();
        // Candidates without an element file are skipped.
        if (file == null) {
          continue;
        }
        JSModuleDescriptor moduleDescriptor = descriptor.getModuleDescriptor();
        // Builds a specifier import of the parent name from the same module with the same prefix
        // kind, using the name both as imported and local name; e.g. module M with parent name foo
        // imports foo from M.
        JSImportCandidateDescriptor _descriptor = new JSImportCandidateDescriptor(moduleDescriptor,
                                                                                  name,
                                                                                  name,
                                                                                  descriptor.getImportExportPrefixKind(),
                                                                                  ES6ImportPsiUtil.ImportExportType.SPECIFIER);
        JSImportCandidateWithExecutor newCandidate = new JSImportCandidateWithExecutor(_descriptor, candidateWithExecutor.getExecutor());
        // Tail fixes are anchored on the parent reference and never request a hint.
        ContainerUtil.addIfNotNull(result, new JSImportModuleFix(parent, newCandidate, tail, false));
      }
    }
  }
}

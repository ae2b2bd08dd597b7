/*
 * Builds quick fixes for a reference that needs a module: each fix either adds an ES6 import or
 * adds a Node require. findFixes asks NodeJSModulesSearcher, through find, for candidate module
 * descriptors and drops some of them by path. It then turns the rest into fixes with createFixes,
 * using one FixFactory per import style. Last, it orders the two groups by the module kind that
 * detectResolveModuleKind reports. The node, the reference info and the predefined library set are
 * fixed at construction and shared by every method.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.modules.node.ImportNodeJsModuleFix;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFile.ModuleStatus;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.validation.fixes.ES6ImportFix;
import com.intellij.lang.javascript.validation.fixes.JSRequireFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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

import static com.intellij.lang.javascript.formatter.JSCodeStyleSettings.getQuote;
import static com.intellij.util.ObjectUtils.tryCast;

public class JSImportModulesSuggester implements JsModulesSuggester {
  @NotNull protected final ModuleReferenceInfo myModuleReferenceInfo;
  @NotNull protected final PsiElement myNode;
  @NotNull protected final Set<VirtualFile> myPredefinedFiles;

  public JSImportModulesSuggester(@NotNull ModuleReferenceInfo moduleReferenceInfo, @NotNull PsiElement node) {
    // Computed once from the node and reused by isResolvedGlobally and by every search that find
    // starts.
    myPredefinedFiles = JsModulesSuggester.getPredefinedLibraries(node);
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
  }

  @Override
  public boolean isResolvedGlobally(@NotNull ResolveResult result) {
    return NodeModuleUtil.isResolvedGloballyCommonJS(result, myPredefinedFiles);
  }

  @NotNull
  protected List<JSModuleFixDescriptor> find(ResolveResult @NotNull [] resolveResults) {
    // Without a main module root there is nowhere to search, so no descriptors and no fixes come
    // back.
    final VirtualFile importedModuleDir = NodeModuleUtil.getMainModuleRoot(myNode);
    if (importedModuleDir == null) return ContainerUtil.emptyList();

    List<JSModuleFixDescriptor> modules = new NodeJSModulesSearcher(importedModuleDir,
                                                                     myModuleReferenceInfo,
                                                                     myNode,
                                                                     resolveResults,
                                                                     myPredefinedFiles).find();
    return modules;
  }

  @Override
  @NotNull
  public List<LocalQuickFix> findFixes(ResolveResult @NotNull [] resolveResults) {
    // A node inside an AMD definition gets no import or require fixes at all.
    if (NodeModuleUtil.isWrappedInAmdDefinition(myNode)) {
      return Collections.emptyList();
    }

    List<JSModuleFixDescriptor> descriptors = find(resolveResults);
    descriptors = ContainerUtil.filter(descriptors, descriptor -> {
      String path = descriptor.getFromPath();
      // Drops a candidate whose path has "test" or "examples" at or after "node_modules", so
      // "/p/node_modules/lib/test/a.js" is dropped while "/p/src/test/a.js" is kept.
      final int nodeModulesIndex = path.indexOf("node_modules");
      if (nodeModulesIndex >= 0 && (path.indexOf("test", nodeModulesIndex) > 0 ||
                                    path.indexOf("examples", nodeModulesIndex) > 0)) {
        return false;
      }
      return true;
    });

    if (descriptors.isEmpty()) {
      return Collections.emptyList();
    }

    // Each group is computed on its own, so both, one or neither may be offered.
    List<LocalQuickFix> es6Fixes = isAvailableForES6Import() ? findES6Fixes(descriptors) : Collections.emptyList();
    List<LocalQuickFix> nodeFixes = isAvailableForRequireImport(resolveResults) ? findNodeFixes(descriptors) : Collections.emptyList();
    ModuleStatus moduleStatus = detectResolveModuleKind(myNode, resolveResults);

    final ArrayList<LocalQuickFix> fixes = new ArrayList<>();
    // The first fix is the default, so a CommonJS kind puts require fixes first; ES6 and NONE put
    // import fixes first.
    if (moduleStatus == ModuleStatus.COMMONJS) { //first element is default
      fixes.addAll(nodeFixes);
      fixes.addAll(es6Fixes);
    }
    else {
      fixes.addAll(es6Fixes);
      fixes.addAll(nodeFixes);
    }

    return fixes;
  }

  @NotNull
  private List<LocalQuickFix> findES6Fixes(@NotNull	List<JSModuleFixDescriptor> descriptors) {
    // This factory makes an import fix for every descriptor, whatever its module type.
    List<LocalQuickFix> fixes = createFixes(descriptors, (node, descriptor, tail, quoteString, needHint) -> new ImportES6ModuleFix(
      node, descriptor, tail, quoteString, needHint));
    return fixes;
  }

  @NotNull
  private List<LocalQuickFix> findNodeFixes(@NotNull List<JSModuleFixDescriptor> descriptors) {
    List<LocalQuickFix> fixes = createFixes(descriptors, (node, descriptor, tail, quoteString, needHint) -> {
      // Only CommonJS descriptors yield a require fix; returning null makes createFixes skip the
      // descriptor.
      if (JSModuleFixDescriptor.ModuleType.COMMONJS.equals(descriptor.getModuleType())) {
        return new ImportNodeJsModuleFix(node, descriptor, tail, quoteString);
      }
      return null;
    });
    return fixes;
  }

  protected boolean isAvailableForES6Import() {
    PsiFile jsFile = myNode.getContainingFile();
    String extension = FileUtilRt.getExtension(jsFile.getName());

    // A .cjs file never gets ES6 import fixes, even when its dialect is ES6.
    if ("cjs".equals(extension)) return false;

    if (!DialectDetector.isES6(myNode)) {
      return false;
    }

    return true;
  }

  @Override
  @Nullable
  public String getMessage(@NotNull Collection<LocalQuickFix> fixes) {
    // The message follows the first fix in order that is an import or a require fix, which in
    // findFixes's output is the default group; it is null when no fix matches either type.
    for (LocalQuickFix fix: fixes) {
      if (fix instanceof ES6ImportFix) {
        return JavaScriptBundle.message("js.inspection.missing.import");
      }

      if (fix instanceof JSRequireFix) {
        return JavaScriptBundle.message("node.js.missing.require");
      }
    }

    return null;
  }

  @NotNull
  private List<LocalQuickFix> createFixes(@NotNull List<JSModuleFixDescriptor> descriptors, @NotNull FixFactory fixFactory) {
    ArrayList<LocalQuickFix> fixes = new ArrayList<>();
    final String quoteString = getQuote(myNode);
    // The hint is asked for only when exactly one descriptor exists and the reference info wants
    // it; the parent-based fixes below always pass false.
    final boolean needHint = descriptors.size() == 1 && myModuleReferenceInfo.needHint();
    for (JSModuleFixDescriptor descriptor : descriptors) {
      // The first pass makes one fix per descriptor at the node itself, with no place tail.
      ContainerUtil.addIfNotNull(fixes, fixFactory.create(myNode, descriptor, null, quoteString, needHint));
    }

    PsiElement parentRef = myModuleReferenceInfo.getParentRef();
    String parentName = myModuleReferenceInfo.getParentName();
    // The second pass runs only when the reference has both a parent reference and a parent name.
    if (parentRef != null && parentName != null) {

      final Project project = myNode.getProject();
      for (JSModuleFixDescriptor descriptor : descriptors) {

        final ImportExportType importType = descriptor.getImportType();
        // A descriptor that is already a named specifier is skipped, and so is every descriptor
        // when the context is INSTANCE.
        if (importType == ImportExportType.SPECIFIER || myModuleReferenceInfo.getContext() == JSContext.INSTANCE) {
          continue;
        }

        // The tail holds a smart pointer to the parent reference, so the fix can find its target
        // after the PSI changes, and names parentName as the part to place.
        final JSPlaceTail placeTail = new JSPlaceTail(SmartPointerManager.getInstance(project).
          createSmartPsiElementPointer(parentRef), new String[]{parentName});
        // Rebuilds the descriptor as a named specifier that imports parentName from the same path
        // and file, and the fix is created at parentRef.
        JSModuleFixDescriptor newDescriptor = new JSModuleFixDescriptor(descriptor.getModuleType(), descriptor.getFromPath(),
                                                                        descriptor.getFromFile(), parentName, parentName, false,
                                                                        ImportExportType.SPECIFIER);
        ContainerUtil.addIfNotNull(fixes, fixFactory.create(parentRef, newDescriptor, placeTail, quoteString, false));
      }
    }

    return fixes;
  }

  @NotNull
  private static ModuleStatus detectResolveModuleKind(@NotNull PsiElement node, ResolveResult @NotNull [] results) {
    // An external module decides first: a non-JSFile module counts as ES6, and a JSFile with ES6
    // or CommonJS status returns that status; any other status falls through to the resolve
    // results.
    final PsiElement resolvedModule = ES6PsiUtil.findExternalModule(node);
    if (resolvedModule != null) {
      if (!(resolvedModule instanceof JSFile)) return ModuleStatus.ES6;
      JSFile resolvedJsFile = (JSFile)resolvedModule;
      ModuleStatus resolvedStatus = resolvedJsFile.getModuleStatus();
      if (resolvedStatus == ModuleStatus.ES6) return ModuleStatus.ES6;
      if (resolvedStatus == ModuleStatus.COMMONJS) return ModuleStatus.COMMONJS;
    }

    // Only a single resolve result is trusted; zero or several give NONE.
    if (results.length != 1) return ModuleStatus.NONE;

    final PsiElement element = results[0].getElement();
    if (element == null) return ModuleStatus.NONE;

    final JSFile file = tryCast(element.getContainingFile(), JSFile.class);
    if (file == null) return ModuleStatus.NONE;

    // The kind is that of the file holding the one resolved element.
    return file.getModuleStatus();
  }

  private boolean isAvailableForRequireImport(ResolveResult @NotNull [] results) {
    // Require fixes apply only to reference expressions.
    if (!(myNode instanceof JSReferenceExpression)) return false;

    PsiElement resolvedModule = ES6PsiUtil.findExternalModule(myNode);

    // Plain non-ES6 JavaScript whose reference must be imported gets require fixes even inside an
    // external module.
    if (DialectDetector.isJavaScript(myNode) && !DialectDetector.isES6(myNode) && isImportRequired(results)) {
      return true;
    }

    // Otherwise an enclosing external module rules out require.
    if (resolvedModule != null) return false;

    JSFile jsFile = tryCast(myNode.getContainingFile(), JSFile.class);
    // A file that is not a JSFile still allows require fixes.
    if (jsFile == null) return true;

    String extension = FileUtilRt.getExtension(jsFile.getName());
    // A .mjs file never gets require fixes; other JS files allow them only when their status is
    // NONE or CommonJS.
    if ("mjs".equals(extension)) return false;

    ModuleStatus moduleKind = jsFile.getModuleStatus();
    if (moduleKind == ModuleStatus.NONE || moduleKind == ModuleStatus.COMMONJS) {
      return true;
    }

    return false;
  }

  private static boolean isImportRequired(ResolveResult @NotNull [] results) {
    // Only the first resolve result is examined, and only when it is a JSResolveResult.
    return results.length > 0 && results[0] instanceof JSResolveResult &&
           ((JSResolveResult)results[0]).getResolveProblemKey() == "javascript.element.need.to.be.imported";
  }

  /**
   * Builds one fix from a node, a descriptor, an optional place tail, the quote string and the
   * hint flag; null means no fix for that descriptor.
   */
  interface FixFactory {
    @Nullable
    LocalQuickFix create(@NotNull PsiElement node, @NotNull JSModuleFixDescriptor descriptor,
                         @Nullable JSPlaceTail placeTail, @NotNull String quoteString, boolean needHint);
  }
}

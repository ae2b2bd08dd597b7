/*
 * Supplies the inspection message and decides, per reference, whether Node.js import suggestions
 * apply. createSuggester returns a NodeJsModulesSuggester only when the node's file has a virtual
 * file and isAvailableFor accepts it; a null result means no suggestions.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.modules.JSBaseModulesDependenciesElementVisitor;
import com.intellij.lang.javascript.modules.JsModulesSuggester;
import com.intellij.lang.javascript.modules.ModuleReferenceInfo;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class NodeModulesVisitor extends JSBaseModulesDependenciesElementVisitor {
  NodeModulesVisitor(@NotNull ProblemsHolder holder) {
    super(holder);
  }

  @Override
  protected String getInspectionText() {
    return JavaScriptBundle.message("node.js.modules.dependencies.missing.family.name");
  }

  @Nullable
  @Override
  protected JsModulesSuggester createSuggester(@NotNull final PsiElement node,
                                               @NotNull final ModuleReferenceInfo info,
                                               final ResolveResult @NotNull [] resolveResults) {
    VirtualFile vf = node.getContainingFile().getVirtualFile();
    // Files with no virtual file get no suggester.
    if (vf == null) return null;
    
    return isAvailableFor(node, vf, resolveResults) ? new NodeJsModulesSuggester(info, node) : null;
  }

  private static boolean isAvailableFor(@NotNull final PsiElement node,
                                        @NotNull final VirtualFile vf,
                                        final ResolveResult @NotNull [] resolveResults) {
    // Code wrapped in an AMD definition is excluded before any other check.
    if (NodeModuleUtil.isWrappedInAmdDefinition(node)) return false;
    // Accepted when the project treats the file as Node code, or for plain JavaScript that is not
    // ES6 whose resolve results say an import is required.
    return NodeModuleUtil.isForNode(node.getProject(), vf) ||
           DialectDetector.isJavaScript(node) && !DialectDetector.isES6(node) && isImportRequired(resolveResults);
  }

  private static boolean isImportRequired(ResolveResult @NotNull [] resolveResults) {
    // Only the first resolve result is checked, and an empty array yields false.
    return resolveResults.length > 0 &&
           resolveResults[0] instanceof JSResolveResult &&
           ((JSResolveResult)resolveResults[0]).getResolveProblemKey() == "javascript.element.need.to.be.imported";
  }
}

/*
 * Turns resolve results for an unresolved reference into Node.js import quick fixes keyed by the
 * PSI element they attach to. findFixes first creates one fix per nodejs-type descriptor for the
 * node itself. Then, for each tail reference, it repeats those fixes and adds fixes that import
 * the member chain up to that reference. One quote style, read from the node's code style, is
 * shared by all fixes.
 */
package com.intellij.lang.javascript.modules.node;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleFixDescriptor;
import com.intellij.lang.javascript.modules.JSPlaceTail;
import com.intellij.lang.javascript.modules.ModuleFixCreator;
import com.intellij.lang.javascript.modules.ModuleReferenceInfo;
import com.intellij.lang.javascript.modules.NodeJsModulesSuggesterBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.SmartPointerManager;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class NodeJsModulesSuggester extends NodeJsModulesSuggesterBase {
  public NodeJsModulesSuggester(@NotNull ModuleReferenceInfo info, @NotNull PsiElement node) {
    super(info, node);
  }

  @NotNull
  @Override
  public MultiMap<PsiElement, LocalQuickFix> findFixes(ResolveResult @NotNull [] resolveResults) {
    List<JSModuleFixDescriptor> descs = find(resolveResults, true);

    if (descs.isEmpty()) {
      // No descriptors means no fixes for any element.
      return MultiMap.empty();
    }

    // A linked map keeps insertion order: the node's fixes first, then each tail reference in
    // order.
    MultiMap<PsiElement, LocalQuickFix> result = MultiMap.createLinked();
    String quote = JSCodeStyleSettings.getQuote(myNode);
    List<LocalQuickFix> quickFixes = new ArrayList<>();
    for (JSModuleFixDescriptor desc : descs) {
      if (ModuleFixCreator.ModuleType.nodejs.equals(desc.getModuleType())) {
        quickFixes.add(new ImportNodeJsModuleFix(myNode, desc, null, quote));
      }
    }
    result.putValues(myNode, quickFixes);

    List<JSReferenceExpression> refs = myModuleReferenceInfo.getTailRefs();
    if (refs.isEmpty()) {
      return result;
    }

    Project project = myNode.getProject();

    // Grows across iterations, so for tail references a then b the second gets the tail a, b.
    List<String> tail = new ArrayList<>();
    for (JSReferenceExpression ref : refs) {
      // Each tail reference starts with copies of the node's own fixes and adds its chain-specific
      // ones.
      List<LocalQuickFix> refQuickFixes = new ArrayList<>(quickFixes);
      tail.add(ref.getReferenceName());
      for (JSModuleFixDescriptor desc : descs) {
        if (ModuleFixCreator.ModuleType.nodejs.equals(desc.getModuleType())) {
          // A smart pointer keeps track of the reference across later PSI changes.
          JSPlaceTail tailPlace = new JSPlaceTail(SmartPointerManager.getInstance(project).createSmartPsiElementPointer(ref),
                                                  ArrayUtilRt.toStringArray(tail));
          refQuickFixes.add(new ImportNodeJsModuleFix(ref, desc, tailPlace, quote));
        }
      }
      result.putValues(ref, refQuickFixes);
    }

    return result;
  }
}

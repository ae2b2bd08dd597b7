/*
 * Finds ES6 import fixes for one unresolved reference. findFixes searches for candidate modules
 * and narrows the candidates. It wraps each remaining candidate in an ImportES6ModuleFix and
 * stores them with the node in myResult. isEmpty, getFixes and warnWithoutVariants then report
 * that result. When nothing is found, it records whether a warning should still be shown.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ES6ModulesSuggester implements JsModulesSuggester {
  @NotNull private final LocalInspectionToolSession mySession;
  @NotNull private final ModuleReferenceInfo myModuleReferenceInfo;
  @NotNull private final JSReferenceExpression myNode;
  @NotNull private final List<Pair<JSReferenceExpression, List<LocalQuickFix>>> myResult;
  /**
   * Set only when the search finds no descriptors.
   */
  private boolean myShowWarning;

  public ES6ModulesSuggester(@NotNull LocalInspectionToolSession session,
                             @NotNull ModuleReferenceInfo moduleReferenceInfo,
                             @NotNull JSReferenceExpression node) {
    mySession = session;
    myModuleReferenceInfo = moduleReferenceInfo;
    myNode = node;
    myResult = new ArrayList<Pair<JSReferenceExpression, List<LocalQuickFix>>>();
  }

  @Override
  public boolean isResolvedGlobally(@NotNull ResolveResult rr, Set<VirtualFile> predefinedFiles) {
    // Uses the CommonJS rule for whether a resolve result counts as global.
    return NodeModuleUtil.isResolvedGloballyCommonJS(rr, predefinedFiles, mySession);
  }

  @Override
  public void findFixes(ResolveResult[] refs, @NotNull Set<VirtualFile>  predefinedFiles) {
    final NodeJSModulesSearcher searcher = new NodeJSModulesSearcher(mySession, myModuleReferenceInfo, myNode, refs, predefinedFiles)
      .ignoreNodeLibraryAssociation();
    List<ModuleFixCreator.FixDescriptor> descriptorList = searcher.find();
    // With no candidates, no pair is added, so isEmpty() stays true. The warning flag depends on
    // whether the usage is a class member that was not imported.
    if (descriptorList.isEmpty()) {
      myShowWarning = searcher.isNotImportedES6ClassMemberUsage();
      return;
    }
    boolean exactMath = false;

    // Becomes true as soon as any descriptor is a two-word match.
    for (ModuleFixCreator.FixDescriptor descriptor : descriptorList) {
      exactMath |= descriptor.isTwoWordsMath();
      if (exactMath) break;
    }

    final boolean finalExactMath = exactMath;
    // If any two-word match exists, only two-word matches are kept. Paths under node_modules are
    // dropped when "test" or "examples" appears after that segment. For example,
    // "/p/node_modules/lib/test/a.js" is dropped and "/p/node_modules/lib/index.js" is kept.
    descriptorList = ContainerUtil.filter(descriptorList, new Condition<ModuleFixCreator.FixDescriptor>() {
      @Override
      public boolean value(final ModuleFixCreator.FixDescriptor fixDescriptor) {
        if (finalExactMath && !fixDescriptor.isTwoWordsMath()) return false;
        String fromPath = fixDescriptor.getFromPath();
        int idx = fromPath.indexOf("node_modules");

        return idx < 0 || (fromPath.indexOf("test", idx) <= 0 && fromPath.indexOf("examples", idx) <= 0);
      }
    });

    // Quote style comes from the project's JavaScript code style.
    final boolean singleQuotes = !JSCodeStyleSettings.getSettings(myNode).USE_DOUBLE_QUOTES;
    final List<LocalQuickFix> quickFixes = new ArrayList<LocalQuickFix>();

    for (ModuleFixCreator.FixDescriptor descriptor : descriptorList) {
      descriptor.getModuleType();
      quickFixes.add(new ImportES6ModuleFix(myNode, descriptor, singleQuotes));
    }
    // A pair is added even if filtering left no fixes, so isEmpty() is then false while the fix
    // list is empty.
    myResult.add(Pair.<JSReferenceExpression, List<LocalQuickFix>>create(myNode, quickFixes));
  }

  @Override
  public boolean isEmpty() {
    return myResult.isEmpty();
  }

  @Override
  public List<Pair<JSReferenceExpression, List<LocalQuickFix>>> getFixes() {
    return myResult;
  }

  @Override
  public boolean warnWithoutVariants() {
    return myShowWarning;
  }
}

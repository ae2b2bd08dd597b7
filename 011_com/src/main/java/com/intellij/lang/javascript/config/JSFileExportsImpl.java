/*
 * Builds an export graph that starts from one file: getRootFiles yields only that start file, and
 * getOutFiles follows each ES6 export declaration that has a from clause to the file it names.
 * Each path is preprocessed by ES6FileIncludeProvider, resolved through the resolver inherited
 * from JSFileImportsBase, and kept only if isAcceptable passes. The start file's node_modules flag
 * is computed once in the constructor and compared with every resolved target, so the graph stays
 * on the same side of a node_modules boundary.
 */
package com.intellij.lang.javascript.config;

import com.intellij.lang.ecmascript6.ES6StubElementTypes;
import com.intellij.lang.ecmascript6.index.ES6FileIncludeProvider;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.modules.NodeModuleUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.tree.TokenSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSFileExportsImpl extends JSFileImportsBase {
  @NotNull
  private static final TokenSet EXPORTS_TOKEN_SET = TokenSet.create(ES6StubElementTypes.EXPORT_DECLARATION);
  @NotNull private final VirtualFile myFile;
  @NotNull
  private final PsiManager myPsiManager;
  private final boolean myHasNodeModulesDirInPath;

  public JSFileExportsImpl(@NotNull Project project,
                           @NotNull JSConfig config,
                           @NotNull VirtualFile startFile) {
    super(project, config);
    myFile = startFile;
    // Computed once so that isAcceptable can compare each resolved target with the start file
    // without recomputing it.
    myHasNodeModulesDirInPath = NodeModuleUtil.hasNodeModulesDirInPath(startFile, null);
    myPsiManager = PsiManager.getInstance(myProject);
  }

  public JSFileExportsImpl(@NotNull Project project,
                           @NotNull JSSimpleFileInclude include,
                           @NotNull VirtualFile startFile) {
    super(project, include);
    myFile = startFile;
    myHasNodeModulesDirInPath = NodeModuleUtil.hasNodeModulesDirInPath(startFile, null);
    myPsiManager = PsiManager.getInstance(myProject);
  }


  @NotNull
  @Override
  public Set<VirtualFile> getRootFiles() {
    return Collections.singleton(myFile);
  }

  @NotNull
  @Override
  public Set<VirtualFile> getOutFiles(@NotNull final VirtualFile file) {
    final PsiFile psiFile = myPsiManager.findFile(file);
    if (!(psiFile instanceof JSFile)) return Collections.emptySet();

    // Export declarations are read through a stub-based child lookup; a file with none returns an
    // empty set before anything is allocated.
    final PsiElement[] expressions = JSStubBasedPsiTreeUtil.getChildrenByType((JSFile)psiFile, EXPORTS_TOKEN_SET);
    if (expressions.length == 0) return Collections.emptySet();
    final HashSet<VirtualFile> result = new HashSet<>(expressions.length);
    for (PsiElement expr : expressions) {
      final ES6ExportDeclaration importDeclaration = (ES6ExportDeclaration)expr;
      final ES6FromClause fromClause = importDeclaration.getFromClause();
      // Declarations without a from clause, such as export const x = 1, name no other file and are
      // skipped.
      if (fromClause != null) {
        final String refText = fromClause.getReferenceText();
        if (refText != null) {
          VirtualFile resolved = resolveFile(ES6FileIncludeProvider.preProcessPath(refText), file);
          if (isAcceptable(resolved)) {
            result.add(resolved);
          }
        }
      }
    }

    return result;
  }

  @Contract("null->false")
  protected boolean isAcceptable(@Nullable VirtualFile resolved) {
    // Example: with the start file under node_modules, a target outside it gives true == false and
    // is rejected; an unresolved path (null) is rejected as well.
    return resolved != null && myHasNodeModulesDirInPath == NodeModuleUtil.hasNodeModulesDirInPath(resolved, null);
  }
}

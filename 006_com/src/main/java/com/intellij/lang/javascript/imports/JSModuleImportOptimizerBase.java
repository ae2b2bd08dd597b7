package com.intellij.lang.javascript.imports;

import com.intellij.lang.ImportOptimizer;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Optimize imports for a file of modules: each module scope (the file and the TypeScript modules in it) reports the
 * imports it has and the text that replaces them, and applying puts that text in place of the old imports.
 */
public abstract class JSModuleImportOptimizerBase implements ImportOptimizer {

  /** The imports of one module scope: the old import statements and the import texts (statements and comments) replacing them. */
  public interface UnusedModuleInfo {
    /** The new statements and comments, in order. */
    @NotNull
    List<String> getImportTexts();

    /** Where the new text goes (before it); null when the scope has no imports. */
    @Nullable
    PsiElement getAnchor();

    /** The import statements the new text replaces. */
    @NotNull
    List<PsiElement> getOldImports();
  }

  /** The imports of the scope (a file or a module in it) and their replacement. */
  @NotNull
  public abstract Collection<UnusedModuleInfo> getModulesInfo(@NotNull PsiElement scope);

  /** Files of dialects with ES6 modules have imports to optimize. */
  protected boolean checkDialect(@Nullable DialectOptionHolder holder) {
    return holder != null && holder.isECMA6;
  }

  /** Reads the imports of the file and of every TypeScript module in it; the runnable puts the new import texts in place of the old ones. */
  @NotNull
  @Override
  public Runnable processFile(@NotNull PsiFile file) {
    List<UnusedModuleInfo> infos = new ArrayList<>(getModulesInfo(file));
    for (TypeScriptModule module : PsiTreeUtil.findChildrenOfType(file, TypeScriptModule.class)) {
      infos.addAll(getModulesInfo(module));
    }
    return () -> {
      for (UnusedModuleInfo info : infos) {
        replaceImports(file, info);
      }
    };
  }

  /** The texts are joined line by line and parsed in the file's language; their statements go before the anchor, then the old imports are deleted. */
  private static void replaceImports(@NotNull PsiFile file, @NotNull UnusedModuleInfo info) {
    List<PsiElement> oldImports = info.getOldImports();
    PsiElement anchor = info.getAnchor();
    if (oldImports.isEmpty() || anchor == null || !anchor.isValid()) return;
    String text = String.join("\n", info.getImportTexts());
    if (!text.isBlank()) {
      PsiFile parsed = PsiFileFactory.getInstance(file.getProject()).createFileFromText("dummy." + file.getFileType().getDefaultExtension(),
                                                                                        file.getLanguage(), text);
      PsiElement first = parsed.getFirstChild();
      PsiElement last = parsed.getLastChild();
      if (first != null && last != null) {
        anchor.getParent().addRangeBefore(first, last, anchor);
      }
    }
    for (PsiElement oldImport : oldImports) {
      if (oldImport.isValid()) oldImport.delete();
    }
  }
}

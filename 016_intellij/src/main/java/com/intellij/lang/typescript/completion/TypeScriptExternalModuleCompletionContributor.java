/*
 * Completes module paths inside ES6 from clauses and TypeScript import statements, showing
 * TypeScript files without their extension and folders with a folder icon. fillCompletionVariants
 * takes the reference at the caret, expanding a multi-reference into its parts, and rewrites the
 * variants of each qualifying module reference. The two helpers inspect the reference's file
 * reference set: one hides the file being edited, the other hides folders at the first path
 * segment. After a qualifying reference is handled, completion stops so no other contributor adds
 * results.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.PsiMultiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExternalModuleCompletionContributor extends CompletionContributor {


  @Override
  public void fillCompletionVariants(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    PsiReference refStart = position.getContainingFile().findReferenceAt(parameters.getOffset());

    // A missing reference becomes a single null entry, which the instanceof check below skips.
    PsiReference[] refs = refStart instanceof PsiMultiReference ? ((PsiMultiReference)refStart).getReferences() : new PsiReference[] {refStart};

    for (PsiReference ref : refs) {
      // Skipped unless it is a module reference whose element is a from clause or whose element's
      // parent is an import statement; && binds tighter than || here.
      if (!(ref instanceof JSModuleReference) || !(ref.getElement() instanceof ES6FromClause) &&
                                                 !(ref.getElement().getParent() instanceof TypeScriptImportStatement)) {
        continue;
      }
      Object[] variants = ref.getVariants();
      for (Object variant : variants) {
        if (variant instanceof LookupElementBuilder) {
          LookupElementBuilder builder = (LookupElementBuilder)variant;
          String fileName = builder.getLookupString();
          if (!fileName.endsWith(".ts") && !fileName.endsWith(".tsx"))
            continue;
          if (isSameNameFile(parameters, fileName, ref))
            continue;
          int suffix = 0;
          // .d.ts is tested before .ts because such names also end in .ts; for example "foo.d.ts"
          // becomes "foo", not "foo.d".
          if (fileName.endsWith(".d.ts")) {
            suffix = ".d.ts".length();
          }
          else if (fileName.endsWith(".ts")) {
            suffix = ".ts".length();
          }
          else if (fileName.endsWith(".tsx")) {
            suffix = ".tsx".length();
          }
          String nameWithoutExtension = fileName.substring(0, fileName.length() - suffix);
          builder = LookupElementBuilder.create(builder.getObject(), nameWithoutExtension);
          builder = builder.withIcon(TypeScriptFileType.INSTANCE.getIcon());
          result.addElement(builder);
        } else if (variant instanceof PsiDirectory) {
          // Folders are offered only after the first path segment, and never for references that
          // are not file references.
          if (isFirstElement(ref)) {
            continue;
          }
          LookupElementBuilder builder = LookupElementBuilder.create(variant, ((PsiDirectory)variant).getName());
          builder = builder.withIcon(AllIcons.Nodes.Folder);
          result.addElement(builder);
        }
      }
      result.stopHere();
    }
  }

  /**
   * True when the variant names the file being edited and the path has one segment or is "." plus
   * one segment, as with "./a" inside a.ts; that file is then not offered as an import of itself.
   */
  private static boolean isSameNameFile(@NotNull CompletionParameters parameters, String fileName, PsiReference ref) {
    final String name = parameters.getOriginalFile().getName();
    if (name != null && name.equals(fileName)) {
      if (ref instanceof FileReference) {
        FileReferenceSet set = ((FileReference)ref).getFileReferenceSet();
        return set.getAllReferences().length == 1 ||
               (set.getAllReferences().length == 2 && StringUtil.equals(set.getReference(0).getText(), "."));
      }
      return false;
    }
    return false;
  }

  private static boolean isFirstElement(PsiReference ref) {
    if (ref instanceof FileReference) {
      FileReferenceSet set = ((FileReference)ref).getFileReferenceSet();
      if (set.getAllReferences().length > 0) {
        return set.getAllReferences()[0] == ref;
      }
    }
    return true;
  }

}

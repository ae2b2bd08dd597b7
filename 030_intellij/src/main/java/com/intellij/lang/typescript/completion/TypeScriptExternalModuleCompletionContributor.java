/*
 * Completes module names inside ES6 from-clauses and TypeScript import statements.
 * fillCompletionVariants takes the reference or references at the caret. File references go
 * through processJSModuleVariants, and bare node-module references go through
 * processTypeScriptModuleVariants. When either kind was handled, addAdditionalPathMappings offers
 * the path-mapping patterns from the file's tsconfig, and the result set is stopped so later
 * contributors add nothing for this position.
 */
package com.intellij.lang.typescript.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.lang.javascript.frameworks.modules.JSModulePathSubstitution;
import com.intellij.lang.javascript.frameworks.modules.JSPathMappingsUtil;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.typescript.modules.TypeScriptNodeReference;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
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
    // The caret may hold no reference, one reference, or a multi-reference that bundles several;
    // the next step flattens all three into one array.
    final PsiReference refStart = parameters.getPosition().getContainingFile().findReferenceAt(parameters.getOffset());

    final PsiReference[] refs;
    if (refStart instanceof PsiMultiReference) {
      refs = ((PsiMultiReference)refStart).getReferences();
    }
    else {
      // A null refStart ends up as a one-element array holding null, which the null check in the
      // loop skips.
      refs = new PsiReference[] { refStart };
    }

    boolean isTypeScriptModule = false;
    for (PsiReference ref : refs) {
      if (ref != null) {
        PsiElement element = ref.getElement();
        // Only references whose element is an ES6 from-clause, or sits directly under a TypeScript
        // import statement, are handled here.
        if (element instanceof ES6FromClause || element.getParent() instanceof TypeScriptImportStatement) {
          final Object[] variants = ref.getVariants();

          if (ref instanceof JSFileReference) {
            isTypeScriptModule = true;
            processJSModuleVariants(parameters, result, ref, variants);
          }
          else if (ref instanceof TypeScriptNodeReference && !ref.getCanonicalText().contains("/")) {
            isTypeScriptModule = true;
            processTypeScriptModuleVariants(parameters, result, ref, variants);
          }
        }
      }
    }

    // The mappings are added once, after all references are done, and stopHere keeps other
    // contributors from adding their own variants to this import.
    if (isTypeScriptModule) {
      addAdditionalPathMappings(parameters, result);
      result.stopHere();
    }
  }

  private static void addAdditionalPathMappings(CompletionParameters parameters, @NotNull final CompletionResultSet result) {
    final PsiElement position = parameters.getPosition();
    // Only a string literal token holds the module name; any other caret position gets no
    // mappings.
    if (position.getNode().getElementType() != JSTokenTypes.STRING_LITERAL) return;

    String text = position.getText();
    String literalValue = StringUtil.unquoteString(text);
    // A value with a slash or backslash already points below some folder, so top-level mapping
    // names would not fit; "app" continues, while "app/x" returns here.
    if (literalValue.contains("\\") || literalValue.contains("/")) return;

    // The config is looked up through the original file's virtual file; with no virtual file or no
    // matching tsconfig, nothing is added.
    final VirtualFile file = position.getContainingFile().getOriginalFile().getVirtualFile();
    if (file != null) {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForFile(position.getProject(), file);
      if (config != null) {
        for (JSModulePathSubstitution substitution : config.getPaths()) {
          final String pattern = substitution.getPattern();
          final boolean hasStar = pattern.contains("*");
          if (hasStar && !JSPathMappingsUtil.isPatternOrMappingEndsWithStar(pattern)) continue;

          final String variant = hasStar ? pattern.substring(0, pattern.length() - 1) : pattern;
          LookupElementBuilder newBuilder = LookupElementBuilder.create(variant);
          result.addElement(newBuilder.withIcon(AllIcons.Nodes.Folder));
        }
      }
    }
  }

  /**
   * Keeps only LookupElementBuilder variants and gives each the TypeScript file icon; withIcon
   * returns a new builder, which is why the result is assigned back before it is added.
   */
  private static void processTypeScriptModuleVariants(@NotNull CompletionParameters parameters,
                                                      @NotNull CompletionResultSet result,
                                 PsiReference ref,
                                 Object[] variants) {
    for (Object variant : variants) {
      if (variant instanceof LookupElementBuilder) {
        LookupElementBuilder newBuilder = (LookupElementBuilder)variant;
        newBuilder = newBuilder.withIcon(TypeScriptFileType.INSTANCE.getIcon());

        result.addElement(newBuilder);
      }
    }
  }

  /**
   * Ready-made lookup elements pass through unchanged. Directories become folder-icon entries
   * named after the directory, except when ref is the first segment of its path. Any other kind of
   * variant is dropped.
   */
  private static void processJSModuleVariants(@NotNull CompletionParameters parameters,
                                              @NotNull CompletionResultSet result,
                              PsiReference ref,
                              Object[] variants) {
    for (Object variant : variants) {
      if (variant instanceof LookupElement) {
        result.addElement((LookupElement)variant);
      }
      else if (variant instanceof PsiDirectory && !isFirstElement(ref)) {
        LookupElementBuilder newBuilder = LookupElementBuilder.create(variant, ((PsiDirectory)variant).getName());
        newBuilder = newBuilder.withIcon(AllIcons.Nodes.Folder);
        result.addElement(newBuilder);
      }
    }
  }

  /**
   * Returns true when ref is the first reference of its FileReferenceSet. A non-file reference or
   * an empty set also counts as first, so no directory entries are offered for it.
   */
  private static boolean isFirstElement(PsiReference ref) {
    if (ref instanceof FileReference) {
      FileReferenceSet set = (((FileReference)ref).getFileReferenceSet());
      if (set.getAllReferences().length > 0) {
        // The identity check compares ref itself with the first segment; for a path such as "a/b",
        // only the reference for "a" passes.
        return set.getAllReferences()[0] == ref;
      }
    }

    return true;
  }
}

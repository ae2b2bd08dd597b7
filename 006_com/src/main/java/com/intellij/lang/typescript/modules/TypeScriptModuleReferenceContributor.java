/*
 * Supplies and resolves module references for TypeScript hosts. getReferences builds an anonymous
 * reference set over the path part of the text. Its references are typed PATH_MAPPING, are soft
 * for CommonJS or non-TypeScript hosts, and are completed with the nearest config's extensions.
 * resolveReferences resolves through the file's TypeScript imports when those can be created, and
 * otherwise defers to the base contributor.
 */
package com.intellij.lang.typescript.modules;

import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.frameworks.modules.JSBaseModuleReferenceContributor;
import com.intellij.lang.javascript.psi.resolve.JSModuleReferenceContributor;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptFileImportsImpl;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleReferenceContributor extends JSBaseModuleReferenceContributor {
  @Override
  public PsiReference @NotNull [] getReferences(@NotNull String unquotedRefText,
                                                @NotNull final PsiElement host,
                                                int offset,
                                                @Nullable PsiReferenceProvider nextProvider,
                                                boolean isCommonJS) {
    final boolean isSoft = isSoftTypeScriptRef(host, isCommonJS);
    // getActualPath yields where the resource path starts within the text and the path itself.
    // Adding offset gives its position in the host; for example, a start of 3 with offset 1 makes
    // references begin at 4.
    final Pair<Integer, String> path = JSModuleReferenceContributor.getActualPath(unquotedRefText);
    final String modulePath = path.second;
    final Integer resourcePathStartInd = path.first;
    final int index = resourcePathStartInd + offset;

    // Looked up once per call and captured by the anonymous set, so completion filtering uses the
    // preferable or parent config of the original file.
    final TypeScriptConfig configForFile = TypeScriptConfigUtil.getPreferableOrParentConfig(host.getContainingFile().getOriginalFile());
    final FileReference[] allReferences = new TypeScriptModuleFileReferenceSet(modulePath, host, index, nextProvider, FileType.EMPTY_ARRAY) {
      @Override
      protected boolean isSoft() {
        return isSoft;
      }

      @Override
      public FileReference createFileReference(final TextRange range, final int index, final String text) {
        return new TypeScriptFileModuleReference(text, index, range, this, JSModuleBaseReference.ModuleTypes.PATH_MAPPING);
      }

      @Override
      protected Condition<PsiFileSystemItem> getReferenceCompletionFilter() {
        return createFileFilter(getElement(), configForFile);
      }
    }.getAllReferences();
    return allReferences;
  }

  /**
   * Soft when the module is CommonJS or the host is not in the TypeScript dialect.
   */
  public static boolean isSoftTypeScriptRef(@NotNull PsiElement host, boolean isCommonJS) {
    return isCommonJS || ! DialectDetector.isTypeScript(host);
  }

  @Override
  @NotNull
  public Collection<PsiElement> resolveReferences(@NotNull PsiElement context,
                                                  @NotNull String unquotedEscapedText,
                                                  boolean isCommonJS) {
    // The original file's virtual file is the base that fileImports resolves the module text
    // against.
    final PsiFile containingFile = context.getContainingFile().getOriginalFile();
    final VirtualFile virtualFile = containingFile.getVirtualFile();

    final TypeScriptFileImportsImpl fileImports = TypeScriptFileImportsImpl.createFileImports(context);
    if (fileImports != null) {
      // The literal text is unescaped only on this path; the base contributor receives it still
      // escaped.
      return resolveModule(context, JSStringUtil.unescapeStringLiteralValue(unquotedEscapedText), virtualFile, fileImports);
    } else {
      return super.resolveReferences(context, unquotedEscapedText, isCommonJS);
    }
  }

  @NotNull
  private static Collection<PsiElement> resolveModule(@NotNull final PsiElement context,
                                                      @NotNull final String unquotedEscapedText,
                                                      @NotNull final VirtualFile virtualFile,
                                                      @NotNull final TypeScriptFileImportsImpl fileImports) {
    // Yields an empty list when nothing resolves; otherwise it yields the file's PSI wrapped as a
    // list of at most one element.
    final VirtualFile resolvedFile = fileImports.resolveFile(unquotedEscapedText, virtualFile);
    final List list = resolvedFile == null
                      ? ContainerUtil.emptyList()
                      : ContainerUtil.createMaybeSingletonList(context.getManager().findFile(resolvedFile));
    return list;
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement element) {
    // Applies only to elements in the TypeScript dialect.
    return DialectDetector.isTypeScript(element);
  }

  /**
   * The weight is that of DEFAULT, although the references built in getReferences are typed
   * PATH_MAPPING.
   */
  @Override
  public int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.DEFAULT.weight();
  }
}

/*
 * PSI element for a TypeScript external module reference that builds, caches and resolves
 * references from its string-literal child. getReferences lazily fills a cached array through
 * createReferences, which passes the literal's text and offset to the static
 * getExternalModuleReferences. That method picks either file-path references or a module-name
 * reference set. getReference and multiResolve work on the last reference, and clearCaches drops
 * the cached array so it is rebuilt on next use.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceContributor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExternalModuleReferenceImpl extends JSElementImpl implements TypeScriptExternalModuleReference {

  /**
   * Null until the first getReferences call and again after clearCaches.
   */
  private PsiReference[] myReferences;

  public TypeScriptExternalModuleReferenceImpl(ASTNode node) {
    super(node);
  }

  public ASTNode findReferenceNode() {
    return getNode().findChildByType(JSTokenTypes.STRING_LITERAL);
  }

  public PsiReference getReference() {
    final PsiReference[] references = getReferences();
    // The last reference is the one whose resolution stands for the whole module; an empty array
    // yields null.
    return references.length > 0 ? references[references.length - 1] : null;
  }

  @NotNull
  public PsiReference[] getReferences() {
    if (myReferences == null) {
      myReferences = createReferences();
    }
    return myReferences;
  }

  @NotNull
  private PsiReference[] createReferences() {
    final Pair<String,PsiElement> p = JSPsiImplUtils.getChildStringLiteralWithText(this);
    if (p == null) return PsiReference.EMPTY_ARRAY;
    // The literal's offset is relative to this element, and the +1 skips the opening quote so
    // ranges start inside the quotes.
    return getExternalModuleReferences(this, p.first, p.second.getStartOffsetInParent() + 1);
  }

  public static PsiReference[] getExternalModuleReferences(@NotNull final PsiElement owner, @NotNull final String refText, final int startOffset) {
    // Quotes are stripped and backslashes become slashes, so a literal spelling ..\lib\a yields
    // ../lib/a.
    String requiredModuleName = StringUtil.replaceChar(StringUtil.unquoteString(refText), '\\', '/');
    PsiFile containingFile = owner.getContainingFile().getOriginalFile();
    final Project project = owner.getProject();
    VirtualFile initialPath = TypeScriptUtil.findFileByReferencePath(containingFile, requiredModuleName, project);
    // Relative names and names that already map to a file go through the file-path search.
    boolean forceTSFileSearch = requiredModuleName.startsWith(".") || initialPath != null;
    if (!requiredModuleName.startsWith(".") && initialPath != null) {
      PsiFile pathFile = PsiManager.getInstance(project).findFile(initialPath);
      // A non-relative name that maps to a JS file keeps the file search only if that file is a
      // CommonJS module; any other found file keeps it on.
      if (pathFile instanceof JSFile) {
        forceTSFileSearch = ((JSFile)pathFile).isCommonJSModule();
      }
    }

    // A declared external module with the same name in the file's context takes precedence over
    // file lookup.
    if (forceTSFileSearch && !TypeScriptUtil.hasExternalModuleWithNameInFileContext(requiredModuleName, owner)) {
      return new TypeScriptReferenceContributor.FileReferenceSetWithDefaultContext(requiredModuleName, owner, startOffset, null, false, false) {
        @NotNull
        @Override
        public Collection<PsiFileSystemItem> computeDefaultContexts() {
          if (!requiredModuleName.startsWith(".") && initialPath != null) {
            String modulePath = StringUtil.replaceChar(requiredModuleName, '/', '\\');
            // walk up one directory per path separator in the module name
            VirtualFile parentFile = initialPath;
            // For lib/a there is one separator, so the loop climbs once; if initialPath were
            // /x/lib/a.ts that gives /x/lib, and the next getParent gives /x, the directory the
            // name is resolved from.
            for (int levelsUp = StringUtil.countChars(modulePath, '\\'); levelsUp > 0; levelsUp--) {
              parentFile = parentFile.getParent();
            }

            PsiDirectory directory = owner.getManager().findDirectory(parentFile.getParent());
            if (directory != null) return Collections.singleton(directory);
          }
          // Relative names, or a climb that finds no PSI directory, fall back to the base
          // contexts.
          return super.computeDefaultContexts();
        }

        @Override
        public FileReference createFileReference(TextRange range, int index, String text) {
          // Each path segment becomes a module reference that is given the TypeScript extensions.
          return new JSModuleReference(text, index, range, this, TypeScriptReferenceContributor.TYPESCRIPT_EXTENSIONS);
        }
      }.getAllReferences();
    }

    // Otherwise the still-quoted text is treated as a module name, using TypeScript module text
    // references.
    final JSReferenceSet referenceSet = new JSReferenceSet(owner, refText, startOffset, false) {
      @Override
      protected JSTextReference createTextReference(String text, int offset, boolean caseSensitive) {
        return new TypeScriptModuleTextReference(text, offset, caseSensitive, project, this);
      }
    };
    return referenceSet.getReferences();
  }

  @Override
  public ResolveResult[] multiResolve() {
    final PsiReference reference = getReference();
    // A null reference or one that is not poly-variant resolves to nothing.
    return reference instanceof PsiPolyVariantReference ? ((PsiPolyVariantReference)reference).multiResolve(false) : ResolveResult.EMPTY_ARRAY;
  }

  public void clearCaches() {
    super.clearCaches();
    // Clearing after the parent's reset forces references to be rebuilt from the current tree.
    myReferences = null;
  }
}

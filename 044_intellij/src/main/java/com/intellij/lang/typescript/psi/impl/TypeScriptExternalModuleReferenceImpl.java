/*
 * Builds and caches the references for a TypeScript external module reference, whose module path
 * is its string literal child. The path is unquoted and its backslashes become slashes. A path
 * that starts with "." or is found as a file by reference path, unless that file is a JS file that
 * is not a CommonJS module, gets a file reference set with one JSModuleReference per segment. Any
 * other path, in a file that has a virtual file, gets a JS reference set that resolves the whole
 * text as an external module name. clearCaches drops the cache so the next getReferences call
 * rebuilds it.
 */
package com.intellij.lang.typescript.psi.impl;

import com.intellij.javascript.JSModuleReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.ecmascript6.TypeScriptReferenceContributor;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSElementImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceSet;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.openapi.project.Project;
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
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class TypeScriptExternalModuleReferenceImpl extends JSElementImpl implements TypeScriptExternalModuleReference {
  /**
   * Filled lazily by getReferences and reset to null by clearCaches; null means the references
   * have not been computed yet.
   */
  private PsiReference[] myReferences;

  public TypeScriptExternalModuleReferenceImpl(ASTNode node) {
    super(node);
  }

  public ASTNode findReferenceNode() {
    return getNode().findChildByType(JSTokenTypes.STRING_LITERAL);
  }

  @Override
  public PsiReference getReference() {
    final PsiReference[] psiReferences = getReferences();
    // Picks the last reference of the array, or null when none could be built.
    return psiReferences.length > 0 ? psiReferences[psiReferences.length-1] : null;
  }

  @NotNull
  @Override
  public PsiReference[] getReferences() {
    if (myReferences == null) {
      myReferences = createReferences();
    }
    return myReferences;
  }

  @NotNull
  private PsiReference[] createReferences() {
    final ASTNode moduleName = findReferenceNode();
    if (moduleName == null) return PsiReference.EMPTY_ARRAY;
    // Offset of the literal inside this element; the +1 used below skips the opening quote so
    // reference ranges cover only the path text.
    final int startInElement = moduleName.getPsi().getStartOffsetInParent();
    // Example: the literal '..\lib\x' becomes ../lib/x, so both separator styles resolve the same
    // way.
    final String requiredModuleName = StringUtil.replaceChar(
      StringUtil.stripQuotesAroundValue(moduleName.getText()),
      '\\', '/'
    );
    // Uses the original file so that resolution in a copied file still works against the real
    // file's location.
    final PsiFile containingFile = getContainingFile().getOriginalFile();
    final VirtualFile parentFile = containingFile.getVirtualFile();
    final Project project = getProject();
    // The path lookup runs only for files with a virtual file; otherwise initialPath is null and
    // only a leading "." can make this a file module.
    final VirtualFile initialPath = parentFile == null ? null : TypeScriptUtil.findFileByReferencePath(containingFile, requiredModuleName, project);
    boolean isExternalModule;
    if (requiredModuleName.startsWith(".") || initialPath != null) {
      isExternalModule = true;

      // A non-relative name that was found as a file counts as a file module only if that JS file
      // is a CommonJS module; a found file that is not a JSFile keeps the value true.
      if (!requiredModuleName.startsWith(".") && initialPath != null) {
        final PsiManager psiManager = PsiManager.getInstance(project);
        final PsiFile file = psiManager.findFile(initialPath);
        if (file instanceof JSFile) {
          isExternalModule = ((JSFile)file).isCommonJSModule();
        }
      }
    }
    else {
      isExternalModule = false;
    }
    if (isExternalModule) {
      final TypeScriptReferenceContributor.FileReferenceSetWithDefaultContext referenceSet = new TypeScriptReferenceContributor.FileReferenceSetWithDefaultContext(requiredModuleName, this, startInElement + 1, null, false, false) {
        @NotNull
        @Override
        public Collection<PsiFileSystemItem> computeDefaultContexts() {
          if (!requiredModuleName.startsWith(".") && initialPath != null) {
            // walk up one directory level per path separator in the module name
            VirtualFile vFile  = initialPath;
            final String s = StringUtil.replaceChar(requiredModuleName, '/', '\\');
            // Example: for "lib/x" found at /root/lib/x.ts there is one separator, so the loop
            // climbs to /root/lib and the parent taken below is /root, the directory from which
            // "lib/x" resolves.
            int backSteps = StringUtil.countChars(s, '\\');
            while (backSteps > 0) {
              vFile = vFile.getParent();
              --backSteps;
            }
            final PsiDirectory psiDirectory = TypeScriptExternalModuleReferenceImpl.this.getManager().findDirectory(vFile.getParent());
            if (psiDirectory != null) {
              return Collections.singleton((PsiFileSystemItem)psiDirectory);
            }
          }
          // Relative names, and found paths whose directory has no PSI directory, use the default
          // contexts.
          return super.computeDefaultContexts();
        }

        @Override
        public FileReference createFileReference(TextRange range, int index, String text) {
          // Each path segment becomes a JSModuleReference that also tries the TypeScript file
          // extensions.
          return new JSModuleReference(text, index, range, this, TypeScriptReferenceContributor.TYPESCRIPT_EXTENSIONS);
        }
      };
      return referenceSet.getAllReferences();
    }

    // Non-file module names resolve as module names only when the file has a virtual file;
    // otherwise no references are produced.
    if (parentFile != null) {
      final JSReferenceSet referenceSet = new JSReferenceSet(this, requiredModuleName, startInElement + 1, false) {
        @Override
        protected JSTextReference createTextReference(String canonicalText, int startInElement) {
          return new JSTextReference(this, canonicalText, startInElement) {
            @Override
            protected ResolveResult[] doResolve() {
              // Resolves the whole canonical text as a module name.
              return TypeScriptUtil.findExternalModule(containingFile, getCanonicalText());
            }
          };
        }
      };
      return referenceSet.getReferences();
    }
    return PsiReference.EMPTY_ARRAY;
  }

  @Override
  public Collection<PsiElement> multiResolve() {
    final PsiReference reference = getReference();
    // Only a poly-variant reference yields results, with null elements dropped; any other
    // reference, or none, gives an empty list.
    return reference instanceof PsiPolyVariantReference ?
           ContainerUtil.mapNotNull(((PsiPolyVariantReference)reference).multiResolve(false), ResolveResult::getElement) :
           Collections.emptyList();
  }

  @Override
  public String getReferenceText() {
    final ASTNode node = findReferenceNode();
    // Returns the literal text with its quotes, or null when there is no string literal child.
    return node != null ? node.getText() : null;
  }

  @Override
  public void clearCaches() {
    super.clearCaches();
    // Dropping the cached array makes the next getReferences call run createReferences again.
    myReferences = null;
  }
}

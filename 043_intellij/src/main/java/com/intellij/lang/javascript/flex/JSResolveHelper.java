package com.intellij.lang.javascript.flex;

import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import org.jetbrains.annotations.Nullable;

/**
 * Lets a dialect take part in resolving classes, packages and imports, and in rebinding references.
 */
public interface JSResolveHelper {
  ExtensionPointName<JSResolveHelper> EP_NAME = ExtensionPointName.create("JavaScript.resolveHelper");

  /** The class with the qualified name, or null when this dialect knows none. */
  @Nullable
  PsiElement findClassByQName(String link, Project project, String className, GlobalSearchScope scope);

  /** Offers an imported element to the processor; false stops the processing. */
  boolean importClass(PsiScopeProcessor processor, PsiNamedElement el);

  /** Hands the package's directories to the processor; false stops the processing. */
  boolean processPackage(String packageQualifierText, String name, Processor<VirtualFile> processor,
                         GlobalSearchScope globalSearchScope, Project project);

  boolean isAdequatePlaceForImport(PsiElement place);

  /** Resolves a type name through the imports in scope; false stops the processing. */
  boolean resolveTypeNameUsingImports(ResolveProcessor processor, PsiNamedElement localResolve);

  /** A stamp that orders resolve results of the same name, or -1 when this dialect gives none. */
  long getResolveResultTimestamp(PsiElement element);

  /** Makes the reference point at the element under the new name; answers the reference that replaced it. */
  JSReferenceExpression bindReferenceToElement(JSReferenceExpression expression, String name, String newName, boolean justMakeQualified,
                                               PsiNamedElement element);
}

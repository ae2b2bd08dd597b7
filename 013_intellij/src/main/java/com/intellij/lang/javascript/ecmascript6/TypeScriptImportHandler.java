/*
 * Resolves a TypeScript name, such as a type reference, to its declarations as seen from a source
 * element, through one shared instance. The three public entry points call one implementation with
 * different flags: whether the lookup happens in a type context, and whether augmentation
 * declarations are included. The source is first widened to a scope element,
 * TypeScriptQualifiedNameResolver finds candidates, and candidates are kept only if tsconfig
 * settings and module accessibility allow them. The result carries the qualified name of a chosen
 * declaration, or the original name with no elements when nothing survives or the source is not
 * TypeScript.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class TypeScriptImportHandler extends JSImportHandler {

  private static final TypeScriptImportHandler INSTANCE = new TypeScriptImportHandler();

  /**
   * Protected so subclasses can extend the handler, while callers normally use the shared
   * INSTANCE.
   */
  protected TypeScriptImportHandler() {
  }

  public static TypeScriptImportHandler getInstance() {
    return INSTANCE;
  }

  @Override
  public JSTypeResolveResult resolveMainElementName(@NotNull String type, @NotNull PsiElement context) {
    return resolveNameImpl(type, context, true, false);
  }

  @Override
  public JSTypeResolveResult resolveTypeName(@NotNull String type, @NotNull PsiElement context) {
    return resolveNameImpl(type, context, true, true);
  }

  @NotNull
  @Override
  public JSTypeResolveResult resolveName(@NotNull String type, @NotNull PsiElement source) {
    return resolveNameImpl(type, source, false, true);
  }

  @NotNull
  private static JSTypeResolveResult resolveNameImpl(@NotNull String type,
                                                     @NotNull PsiElement sourceRaw,
                                                     boolean typeContext,
                                                     boolean includeAugmentations) {
    PsiElement source = getSourceElement(sourceRaw);
    // If no enclosing source element is found, the raw element itself is used as the lookup
    // context.
    if (source == null) {
      source = sourceRaw;
    }
    if (!DialectDetector.isTypeScript(source)) {
      // Outside TypeScript nothing is resolved; the unchanged name comes back with null elements.
      return new JSTypeResolveResult(type, null);
    }

    Collection<? extends PsiElement> elements = resolveTypeElements(type, source, typeContext, includeAugmentations);
    final PsiElement finalSource = source;
    // A candidate survives only if both checks pass for the same widened source element.
    elements = ContainerUtil.filter(elements, element -> TypeScriptConfigService.Provider.isAccessible(finalSource, element)
                                                        && TypeScriptImportHandler.checkModulesAccess(finalSource, element)
    );

    if (elements.isEmpty()) {
      return new JSTypeResolveResult(type, null);
    }
    // Example: candidates [interface Foo from an augmentation module, class Foo] give the class's
    // qualified name, because augmentation declarations are passed over first.
    String qName = getQualifiedName(elements);
    return new JSTypeResolveResult(qName, elements);
  }

  @NotNull
  private static String getQualifiedName(@NotNull Collection<? extends PsiElement> elements) {
    for (PsiElement element : elements) {
      if (element instanceof JSQualifiedNamedElement && !TypeScriptPsiUtil.isFromAugmentationModule(element)) {
        return StringUtil.notNullize(((JSQualifiedNamedElement)element).getQualifiedName());
      }
    }
    // Fallback when every candidate is unqualified or comes from an augmentation: the first
    // element's qualified name, or "" if it is not a qualified named element.
    PsiElement element = ContainerUtil.getFirstItem(elements);
    return element instanceof JSQualifiedNamedElement ? StringUtil.notNullize(((JSQualifiedNamedElement)element).getQualifiedName()) : "";
  }

  private static PsiElement getSourceElement(@NotNull PsiElement sourceRaw) {
    // A type node is swapped for its context first, so the search starts from the code that uses
    // the type.
    if (sourceRaw instanceof TypeScriptType) {
      sourceRaw = sourceRaw.getContext();
    }
    // Passing false makes the search include sourceRaw itself, so a source element passed in is
    // its own answer.
    PsiElement sourceElement = PsiTreeUtil.getContextOfType(sourceRaw, false, JSSourceElement.class);
    if (TypeScriptPsiUtil.isTopLevelContainer(sourceElement) || sourceElement == null) {
      return sourceElement;
    }
    PsiElement context = sourceElement.getContext();
    // A block that is a function body is widened to the function itself; any other block stays as
    // the scope.
    if (sourceElement instanceof JSBlockStatement) {
      if (context instanceof JSFunction) {
        return context;
      }
      else {
        return sourceElement;
      }
    }
    else if (context != null && TypeScriptPsiUtil.isTopLevelContainer(context)) {
      return context;
    }
    else {
      return sourceElement;
    }
  }

  @NotNull
  static private Collection<PsiElement> resolveTypeElements(@NotNull String qName,
                                                            @NotNull PsiElement source,
                                                            boolean typeContext,
                                                            boolean includeAugmentations) {
    // A fresh THashSet is handed to each resolver, so no lookup shares that set with another.
    return new TypeScriptQualifiedNameResolver(source, typeContext, includeAugmentations, new THashSet<>())
      .resolveQualifiedName(qName);
  }

  @SuppressWarnings("WeakerAccess")
  public static boolean checkModulesAccess(PsiElement source, PsiElement element) {
    // The checker signals access by returning null; any non-null result means the element is not
    // reachable from the source.
    return TypeScriptModuleAccessibilityChecker.INSTANCE.check(source, element) == null;
  }
}

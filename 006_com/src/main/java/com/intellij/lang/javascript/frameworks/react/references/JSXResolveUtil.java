package com.intellij.lang.javascript.frameworks.react.references;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Resolve rules of JSX literals. */
public final class JSXResolveUtil {
  private JSXResolveUtil() {
  }

  /** The reference of the literal's outermost tag name (the component or element it names); null when it has none. */
  @Nullable
  public static PsiPolyVariantReference getTopLevelReference(@NotNull JSXmlLiteralExpression literal) {
    for (PsiReference reference : literal.getReferences()) {
      if (reference instanceof PsiPolyVariantReference polyVariant) return polyVariant;
    }
    return null;
  }

  /** The local declarations the first part of a tag name resolves to in the nearest scope declaring it, import specifiers included. */
  public static @NotNull Collection<PsiElement> resolveTopLevelName(@NotNull XmlTag tag, @NotNull String name) {
    return JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(name, tag);
  }

  /**
   * The elements the qualifier of a tag name (e.g. "ns" in {@code <ns.Button/>}) stands for: the enclosing class for
   * {@code this}, otherwise every element the reference resolves to.
   */
  public static @NotNull Collection<PsiElement> expandReferenceElements(@NotNull XmlTag tag, @NotNull JSXNamespaceReference reference) {
    if (reference.isThisQualifier()) {
      return ContainerUtil.createMaybeSingletonList(PsiTreeUtil.getContextOfType(tag, JSClass.class));
    }
    List<PsiElement> result = new ArrayList<>();
    if (reference instanceof PsiPolyVariantReference polyVariant) {
      for (ResolveResult resolveResult : polyVariant.multiResolve(false)) {
        ContainerUtil.addIfNotNull(result, resolveResult.getElement());
      }
    }
    else {
      ContainerUtil.addIfNotNull(result, reference.resolve());
    }
    return result;
  }

  /**
   * The members named {@code name} of the qualifier's elements: a class's field or method, or a property of the
   * object literal a variable is initialized with.
   */
  public static @NotNull Collection<PsiElement> resolveNestedName(@NotNull XmlTag tag,
                                                                 @NotNull String name,
                                                                 @NotNull Collection<PsiElement> elements,
                                                                 @NotNull JSXNamespaceReference reference) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement element : elements) {
      if (element instanceof JSClass jsClass) {
        ContainerUtil.addIfNotNull(result, jsClass.findFieldByName(name));
        ContainerUtil.addIfNotNull(result, jsClass.findFunctionByNameAndKind(name, null));
      }
      else if (element instanceof JSVariable variable && variable.getInitializer() instanceof JSObjectLiteralExpression literal) {
        ContainerUtil.addIfNotNull(result, literal.findProperty(name));
      }
    }
    return result;
  }
}

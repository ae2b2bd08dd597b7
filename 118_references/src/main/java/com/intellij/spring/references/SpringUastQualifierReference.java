package com.intellij.spring.references;

import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.utils.SpringModelSearchers;

import org.jetbrains.uast.ULiteralExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A reference from a string literal to a bean qualifier name, over the literal's value range; like a bean reference it
 * resolves to the bean of that name in the Spring model of the containing file.
 */
public class SpringUastQualifierReference extends PsiReferenceBase<PsiLanguageInjectionHost> {
  private final ULiteralExpression myLiteral;

  public SpringUastQualifierReference(@NotNull ULiteralExpression literal, @NotNull PsiLanguageInjectionHost host) {
    super(host, ElementManipulators.getValueTextRange(host));
    myLiteral = literal;
  }

  @NotNull
  public ULiteralExpression getLiteral() {
    return myLiteral;
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    final SpringModel model = getModel();
    final SpringBeanPointer pointer = model == null ? null : SpringModelSearchers.findBean(model, getValue());
    return pointer == null ? null : pointer.getPsiElement();
  }

  /** The names of the beans of the file's Spring model. */
  @Override
  public Object @NotNull [] getVariants() {
    final SpringModel model = getModel();
    if (model == null) return new Object[0];
    final Set<String> names = new LinkedHashSet<>();
    for (SpringBeanPointer pointer : model.getAllDomBeans()) {
      if (pointer.getName() != null) names.add(pointer.getName());
    }
    return names.toArray();
  }

  @Nullable
  private SpringModel getModel() {
    final PsiFile file = getElement().getContainingFile();
    return file == null ? null : SpringManager.getInstance(file.getProject()).getSpringModelByFile(file);
  }
}

package com.intellij.spring.references;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReferenceBase;
import com.intellij.spring.SpringManager;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.utils.SpringModelSearchers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference from a text range to a Spring bean by its name; it resolves to the bean declaration
 * in the Spring model of the containing file.
 */
public class SpringBeanReference extends PsiReferenceBase<PsiElement> {
  @Nullable private final PsiClass myRequiredClass;
  private final boolean myFactoryBeanRef;

  public SpringBeanReference(@NotNull PsiElement element, @NotNull TextRange range, @Nullable PsiClass requiredClass, boolean factoryBeanRef) {
    super(element, range);
    myRequiredClass = requiredClass;
    myFactoryBeanRef = factoryBeanRef;
  }

  @Nullable
  public PsiClass getRequiredClass() {
    return myRequiredClass;
  }

  /** Whether the name was written with a leading '&', which names the factory bean itself. */
  public boolean isFactoryBeanRef() {
    return myFactoryBeanRef;
  }

  @Nullable
  @Override
  public PsiElement resolve() {
    final PsiFile file = getElement().getContainingFile();
    if (file == null) return null;
    final SpringModel model = SpringManager.getInstance(file.getProject()).getSpringModelByFile(file);
    if (model == null) return null;
    final SpringBeanPointer pointer = SpringModelSearchers.findBean(model, getValue());
    return pointer == null ? null : pointer.getPsiElement();
  }
}

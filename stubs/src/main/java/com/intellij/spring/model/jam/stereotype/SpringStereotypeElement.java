// Stand-in for the host: a Spring bean declared by a stereotype annotation (such as @Component) on a class.
package com.intellij.spring.model.jam.stereotype;

import com.intellij.psi.PsiClass;
import com.intellij.spring.model.jam.JamPsiMemberSpringBean;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpringStereotypeElement extends JamPsiMemberSpringBean<PsiClass> {
  private final String myAnnotation;

  protected SpringStereotypeElement(@Nullable String annotation) {
    myAnnotation = annotation;
  }

  protected static void addPomTargetProducer(@NotNull com.intellij.jam.reflect.JamClassMeta<? extends SpringStereotypeElement> classMeta) {
  }
}

// Stand-in for the host: a Spring bean declared by an annotated Java member.
package com.intellij.spring.model.jam;

import com.intellij.jam.JamElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiFile;
import com.intellij.semantic.SemKey;
import com.intellij.jam.JamService;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JamPsiMemberSpringBean<T extends PsiMember> implements com.intellij.spring.model.CommonSpringBean, JamElement {
  public static final SemKey<JamPsiMemberSpringBean> PSI_MEMBER_SPRING_BEAN_JAM_KEY = JamService.JAM_ELEMENT_KEY.subKey("PsiMemberSpringBean");

  public abstract @NotNull T getPsiElement();

  @Override
  public @Nullable String getBeanName() {
    T element = getPsiElement();
    String name = element instanceof com.intellij.psi.PsiClass ? ((com.intellij.psi.PsiClass)element).getName() : null;
    return name == null || name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  @Override
  public @Nullable PsiFile getContainingFile() {
    return getPsiElement().getContainingFile();
  }
}

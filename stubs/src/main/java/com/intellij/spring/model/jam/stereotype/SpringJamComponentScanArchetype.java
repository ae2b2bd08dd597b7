// Stand-in for the host: the base of component-scan annotations (which beans a scan finds).
package com.intellij.spring.model.jam.stereotype;

import com.intellij.jam.JamElement;
import com.intellij.jam.JamService;
import com.intellij.jam.reflect.JamAnnotationArchetype;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.semantic.SemKey;
import com.intellij.spring.model.CommonSpringBean;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

public abstract class SpringJamComponentScanArchetype implements JamElement {
  public static final JamAnnotationArchetype ARCHETYPE = new JamAnnotationArchetype();
  public static final SemKey<JamAnnotationMeta> COMPONENT_SCAN_META_KEY = SemKey.createKey("ComponentScanMeta");
  public static final SemKey<SpringJamComponentScanArchetype> COMPONENT_SCAN_JAM_KEY = JamService.JAM_ELEMENT_KEY.subKey("ComponentScan");

  private final PsiClass myClass;

  protected SpringJamComponentScanArchetype(@NotNull PsiClass psiClass) {
    myClass = psiClass;
  }

  public @NotNull PsiClass getPsiElement() {
    return myClass;
  }

  public com.intellij.psi.PsiFile getContainingFile() {
    return myClass.getContainingFile();
  }

  protected abstract @NotNull JamAnnotationMeta getAnnotationMeta();

  protected abstract @NotNull Set<CommonSpringBean> getScannedBeans(@NotNull Module module);
}

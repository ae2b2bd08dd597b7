/*
 * Represents a class carrying @RepositoryDefinition as a Spring stereotype bean in the JAM model,
 * and reads the domainClass and idClass values from that annotation. The static block attaches the
 * annotation meta to META and the two class attribute metas to the annotation meta. The getters
 * depend on that registration to find the attribute values on the annotated element.
 */
package com.intellij.spring.data.commons.model.jam;

import com.intellij.ide.presentation.Presentation;
import com.intellij.jam.JamClassAttributeElement;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamClassAttributeMeta;
import com.intellij.jam.reflect.JamClassMeta;
import com.intellij.psi.PsiClass;
import com.intellij.spring.model.jam.JamPsiMemberSpringBean;
import com.intellij.spring.model.jam.stereotype.SpringStereotypeElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Presentation(typeName = "@RepositoryDefinition")
public abstract class SpringRepositoryDefinition extends SpringStereotypeElement {

  /**
   * The sub-key places these elements under the general PSI member Spring bean key, under their
   * own name.
   */
  public static final JamClassMeta<SpringRepositoryDefinition> META = new JamClassMeta<>(null, SpringRepositoryDefinition.class,
                                                                                        JamPsiMemberSpringBean.PSI_MEMBER_SPRING_BEAN_JAM_KEY.subKey(
                                                                                                                                                           "SpringDataRepositoryDefinition"));

  private static final JamAnnotationMeta ANNO_META = new JamAnnotationMeta("org.springframework.data.repository.RepositoryDefinition");

  public static final JamClassAttributeMeta.Single DOMAIN_CLASS_ATTR_META = JamAttributeMeta.singleClass("domainClass");
  public static final JamClassAttributeMeta.Single ID_CLASS_ATTR_META = JamAttributeMeta.singleClass("idClass");

  static {

    // This static registration runs once when the class loads, before any getter can run.
    addPomTargetProducer(META);

    META.addAnnotation(ANNO_META);

    ANNO_META
      .addAttribute(DOMAIN_CLASS_ATTR_META)
      .addAttribute(ID_CLASS_ATTR_META);
  }

  public SpringRepositoryDefinition(@NotNull final PsiClass psiClass) {
    super("org.springframework.data.repository.RepositoryDefinition");
  }

  @Nullable
  public PsiClass getDomainClass() {
    // The cast relies on DOMAIN_CLASS_ATTR_META being a single-class attribute meta. The resolved
    // class is then read from the annotation on this element.
    return ((JamClassAttributeElement)ANNO_META.getAttribute(getPsiElement(), DOMAIN_CLASS_ATTR_META)).getValue();
  }

  @Nullable
  public PsiClass getIdClass() {
    // This reads idClass the same way domainClass is read.
    return ((JamClassAttributeElement)ANNO_META.getAttribute(getPsiElement(), ID_CLASS_ATTR_META)).getValue();
  }
}

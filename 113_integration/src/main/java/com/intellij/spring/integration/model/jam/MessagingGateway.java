/*
 * Represents a class carrying @MessagingGateway, or an annotation type derived from it, as a
 * Spring stereotype bean. The bean name can come from the annotation's name attribute.
 * getMessagingGatewayAnnotations gives the qualified names of MessagingGateway and of the
 * annotation types JamAnnotationTypeUtil reports as built on it. getMessagingGatewayProducer
 * builds an instance from an annotation name and class pair. MessagingGatewaysSearchUtil queries
 * JAM once for each listed name.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.ide.presentation.Presentation;
import com.intellij.jam.JamService;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamClassMeta;
import com.intellij.jam.reflect.JamMemberMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.semantic.SemKey;
import com.intellij.spring.model.jam.JamPsiMemberSpringBean;
import com.intellij.spring.model.jam.stereotype.SpringMetaStereotypeComponent;
import com.intellij.spring.model.jam.utils.JamAnnotationTypeUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Presentation(typeName = "@MessagingGateway")
public class MessagingGateway extends SpringMetaStereotypeComponent {

  public static final SemKey<JamMemberMeta<PsiClass, MessagingGateway>> META_KEY = JamService.MEMBER_META_KEY.subKey("SpringMessagingGatewayMeta");
  public static final SemKey<MessagingGateway> JAM_KEY = JamPsiMemberSpringBean.PSI_MEMBER_SPRING_BEAN_JAM_KEY.subKey("SpringMessagingGateway");
  public static final JamStringAttributeMeta.Single<String> NAME_META = JamAttributeMeta.singleString("name");

  /**
   * Built per instance because the annotation name differs between the base annotation and derived
   * ones; it reads only the name attribute.
   */
  private final JamAnnotationMeta myAnnotationMeta;

  public MessagingGateway(@NotNull final PsiClass psiClass) {
    this("org.springframework.integration.annotation.MessagingGateway", psiClass);
  }

  public MessagingGateway(@NotNull final String anno, @NotNull final PsiClass psiClass) {
    super(anno, psiClass);
    myAnnotationMeta = new JamAnnotationMeta(anno).addAttribute(NAME_META);
  }

  /**
   * No annotation is attached here; instances are found through JamService by annotation name, as
   * MessagingGatewaysSearchUtil does.
   */
  public static final JamClassMeta<MessagingGateway> META = new JamClassMeta<>(null, MessagingGateway.class, JAM_KEY);

  @NotNull
  public static Function<Pair<String, PsiClass>, MessagingGateway> getMessagingGatewayProducer() {
    return pair -> new MessagingGateway(pair.first, pair.second);
  }

  @NotNull
  public static Function<Module, Collection<String>> getMessagingGatewayAnnotations() {
    return MessagingGateway::getMessagingGatewayAnnotations;
  }

  @NotNull
  public static Collection<String> getMessagingGatewayAnnotations(@Nullable final Module module) {
    // Without a module no derived annotation types can be resolved, so only the base annotation
    // name is returned.
    if (module == null) return Collections.singleton("org.springframework.integration.annotation.MessagingGateway");
    Collection<PsiClass> classes = JamAnnotationTypeUtil.getInstance(module)
      .getAnnotationTypesWithChildren("org.springframework.integration.annotation.MessagingGateway");
    // Classes with no qualified name, such as local or anonymous ones, are dropped by mapNotNull.
    return ContainerUtil.mapNotNull(classes, PsiClass::getQualifiedName);
  }

  @Override
  public String getBeanName() {
    // If the name attribute is absent, getStringValue gives null, and the bean name falls back to
    // the stereotype default; @MessagingGateway(name = "gw") gives "gw".
    final String name = getName().getStringValue();
    return name == null ? super.getBeanName() : name;
  }

  /**
   * Reads the name attribute through this instance's meta, so a derived annotation is read under
   * its own name.
   */
  @NotNull
  public JamStringAttributeElement<String> getName() {
    //noinspection ConstantConditions
    return myAnnotationMeta.getAttribute(getPsiElement(), NAME_META);
  }


}

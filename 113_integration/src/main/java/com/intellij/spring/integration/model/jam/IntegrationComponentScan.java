/*
 * Models a class annotated with @IntegrationComponentScan as a Spring component-scan archetype.
 * Its scanned beans are the messaging gateways that MessagingGatewaysSearchUtil finds for the
 * module. SpringJamUtils then filters them, with this scan passed in.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamClassMeta;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.semantic.SemKey;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.jam.stereotype.SpringJamComponentScanArchetype;
import com.intellij.spring.model.jam.utils.SpringJamUtils;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class IntegrationComponentScan extends SpringJamComponentScanArchetype {

  private static final JamAnnotationMeta ANNOTATION_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.IntegrationComponentScan", ARCHETYPE, COMPONENT_SCAN_META_KEY);

  /**
   * Derived from COMPONENT_SCAN_JAM_KEY, so this element sits under the component-scan key family.
   */
  private static final SemKey<IntegrationComponentScan> JAM_KEY = COMPONENT_SCAN_JAM_KEY.subKey("IntegrationComponentScan");
  public static final JamClassMeta<IntegrationComponentScan> META = new JamClassMeta<>(null, IntegrationComponentScan.class, JAM_KEY)
    .addAnnotation(ANNOTATION_META);

  public IntegrationComponentScan(@NotNull final PsiClass psiElement) {
    super(psiElement);
  }

  @NotNull
  @Override
  protected JamAnnotationMeta getAnnotationMeta() {
    return ANNOTATION_META;
  }

  @NotNull
  @Override
  protected Set<CommonSpringBean> getScannedBeans(@NotNull final Module module) {
    // The gateway list comes from a per-module cache, so this call filters a list shared with
    // other scans and does not rebuild it.
    return SpringJamUtils.getInstance()
      .filterComponentScannedStereotypes(module, this, MessagingGatewaysSearchUtil.getAllMessagingGateways(module, this));
  }
}

/*
 * Wraps a method parameter carrying Spring Integration's Header annotation so the JAM layer can
 * read the header name from the annotation's value attribute. META is the parameter meta that the
 * semantic contributor registers for such parameters. Each instance holds only the parameter it
 * was constructed with, and getName queries that parameter's annotation on demand.
 */
package com.intellij.spring.integration.model.jam;

import com.intellij.jam.JamElement;
import com.intellij.jam.JamStringAttributeElement;
import com.intellij.jam.reflect.JamAnnotationMeta;
import com.intellij.jam.reflect.JamAttributeMeta;
import com.intellij.jam.reflect.JamParameterMeta;
import com.intellij.jam.reflect.JamStringAttributeMeta;
import com.intellij.psi.PsiParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringIntegrationJamHeader implements JamElement {
  private static final JamAnnotationMeta ANNO_META =
    new JamAnnotationMeta("org.springframework.integration.annotation.Header");

  public static final JamParameterMeta<SpringIntegrationJamHeader> META =
    new JamParameterMeta<>(SpringIntegrationJamHeader.class);

  private final PsiParameter myParameter;
  /**
   * Each instance creates its own single-string meta for the value attribute, with no converter,
   * so the value is kept as plain text.
   */
  private final JamStringAttributeMeta.Single<String> VALUE_ATTR = JamAttributeMeta.singleString("value");

  public SpringIntegrationJamHeader(final PsiParameter psiParameter) {
    myParameter = psiParameter;
  }

  public @Nullable String getName() {
    // The lookup result is cast to the string element type before getStringValue is called. The
    // name may be null, as the return annotation declares.
    return ((JamStringAttributeElement<String>)ANNO_META.getAttribute(getPsiElement(), VALUE_ATTR)).getStringValue();
  }

  @NotNull
  public PsiParameter getPsiElement() {
    return myParameter;
  }
}

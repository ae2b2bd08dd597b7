/*
 * Represents an endpoint-stereotyped class as a Spring bean element and finds its payload-root
 * methods. The static block registers a children query on the class meta, so methods carrying the
 * payload-root annotation become child JAM elements. getPayloadRoots runs the same query against
 * the class's real PSI element.
 */
package com.intellij.spring.ws.jam;

import com.intellij.jam.reflect.JamChildrenQuery;
import com.intellij.jam.reflect.JamClassMeta;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementRef;
import com.intellij.spring.model.jam.JamPsiMemberSpringBean;
import com.intellij.spring.model.jam.stereotype.SpringStereotypeElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an Endpoint annotation on spring webservice stereotype;
 * <code>
 * @Endpoint
 * public class CountriesEndpoint {
 *  ....
 * }
 * </code>
 */
public abstract class SpringWebServiceEndpoint extends SpringStereotypeElement {


  public static final JamClassMeta<SpringWebServiceEndpoint> META =
    new JamClassMeta<SpringWebServiceEndpoint>(null, SpringWebServiceEndpoint.class, JamPsiMemberSpringBean.PSI_MEMBER_SPRING_BEAN_JAM_KEY.subKey("SpringWebServiceEndpoint"));

  /**
   * Matches methods carrying the payload-root annotation and wraps each one as a
   * SpringWebServicePayloadRoot through that class's method meta.
   */
  private static final JamChildrenQuery<SpringWebServicePayloadRoot> PAYLOAD_ROOTS_QUERY = JamChildrenQuery.annotatedMethods(
    SpringWebServicePayloadRoot.ANNOTATION_META, SpringWebServicePayloadRoot.METHOD_META);

  public SpringWebServiceEndpoint(@NotNull final PsiClass psiClass) {
    // The stereotype is identified by the fully qualified Endpoint annotation name.
    super("org.springframework.ws.server.endpoint.annotation.Endpoint");
  }

  static {
    META.addChildrenQuery(PAYLOAD_ROOTS_QUERY);
  }

  /**
   * Reuses the query registered on META, so the result matches the children JAM reports for this
   * class.
   */
  public List<SpringWebServicePayloadRoot> getPayloadRoots() {
    return PAYLOAD_ROOTS_QUERY.findChildren(PsiElementRef.real(getPsiElement()));
  }
}

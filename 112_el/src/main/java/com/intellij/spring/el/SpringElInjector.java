/*
 * Injects SpEL into attribute values of Spring XML files and into string literals passed to the
 * Value and Scheduled annotations, but only when the project has the Spring library. For each
 * accepted host, the template parser splits the host text into expression ranges, and each range
 * becomes its own injection. The host is then tagged with a Spring EL context provider under the
 * EL context key.
 */
package com.intellij.spring.el;

import com.intellij.jam.model.util.JamCommonUtil;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationParameterList;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.impl.source.jsp.el.ELContextProvider;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.SpringLibraryUtil;
import com.intellij.spring.dom.SpringDomUtils;
import com.intellij.spring.el.contextProviders.SpringElContextProvider;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SpringElInjector implements MultiHostInjector {
  /**
   * These are the fully qualified annotation names whose string literal arguments are treated as
   * SpEL.
   */
  private static final Set<String> ANNOTATIONS =
      ContainerUtil.<String>immutableSet("org.springframework.beans.factory.annotation.Value",
                                         "org.springframework.scheduling.annotation.Scheduled");

  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement host) {
    if (!SpringLibraryUtil.hasSpringLibrary(host.getProject())) return;
    if (host instanceof XmlAttributeValue) {
      final PsiFile file = host.getContainingFile();
      if (!JamCommonUtil.isPlainXmlFile(file)) return;
      if (SpringDomUtils.isSpringXml(((XmlFile) file))) {
        doRegister(registrar, host);
      }
    } else if (host instanceof PsiLiteralExpression) {
      // In an annotation argument the literal sits inside a name-value pair within the parameter
      // list, and the parent of that list is the annotation.
      final PsiElement parent = host.getParent().getParent();
      // The default project is excluded even when the annotation matches.
      if (parent instanceof PsiAnnotationParameterList && !parent.getProject().isDefault() && isSpringElCompatibleAnnotation(
          (PsiAnnotation) parent.getParent())) {
        doRegister(registrar, host);
      }
    }
  }

  private static boolean isSpringElCompatibleAnnotation(@NotNull final PsiAnnotation psiAnnotation) {
    return ANNOTATIONS.contains(psiAnnotation.getQualifiedName());
  }

  private static void doRegister(final MultiHostRegistrar registrar, PsiElement host) {
    final String text = host.getText();
    // The ranges are relative to the host's own text, which is the form addPlace takes below.
    final List<TextRange> ranges = SpringElTemplateParser.parse(text);
    if (!ranges.isEmpty()) {
      for (TextRange textRange : ranges) {
        // Each range starts a separate injection instead of being one place among several, so each
        // expression is parsed as its own SpEL fragment.
        registrar.startInjecting(SpringELLanguage.INSTANCE).addPlace(null, null, (PsiLanguageInjectionHost) host, textRange).doneInjecting();
      }
      // The context provider is attached only when at least one range was injected; hosts without
      // expressions stay untouched.
      host.putUserData(ELContextProvider.ourContextProviderKey, new SpringElContextProvider(host));
    }

  }

  @NotNull
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    // These are the only host classes handled above, so getLanguagesToInject sees nothing else.
    return Arrays.asList(XmlAttributeValue.class, PsiLiteralExpression.class);
  }
}

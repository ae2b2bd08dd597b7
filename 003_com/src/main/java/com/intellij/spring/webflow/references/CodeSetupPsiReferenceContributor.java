/*
 * Adds file references to string literals passed as the first argument of
 * FlowDefinitionRegistryBuilder's addFlowLocation, addFlowLocationPattern and setBasePath calls,
 * in projects with Spring facets. Flow location literals resolve to directories and Webflow XML
 * files, while setBasePath literals resolve to directories only. A relative flow location is
 * resolved against default directories taken from the setBasePath literal found in the same
 * enclosing method.
 */
package com.intellij.spring.webflow.references;

import com.intellij.openapi.util.Conditions;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiLiteral;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceContributor;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.PsiReferenceRegistrar;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.spring.model.utils.resources.SpringResourcesBuilder;
import com.intellij.spring.model.utils.resources.SpringResourcesUtil;
import com.intellij.spring.webflow.model.WebflowDomModelManager;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import static com.intellij.jam.model.util.JamCommonUtil.isPlainXmlFile;
import static com.intellij.openapi.util.text.StringUtil.startsWithChar;
import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PsiJavaPatterns.psiExpression;
import static com.intellij.patterns.PsiJavaPatterns.psiMethod;
import static com.intellij.psi.SyntaxTraverser.psiTraverser;
import static com.intellij.spring.constants.SpringReferencePatternConditions.PROJECT_HAS_SPRING_FACETS_CONDITION;

public class CodeSetupPsiReferenceContributor extends PsiReferenceContributor {
  /**
   * Matches the literal given to addFlowLocation; it shares one reference provider with
   * ADD_FLOW_LOCATION_PATTERN.
   */
  public static final PsiElementPattern.Capture<PsiLiteral> ADD_FLOW_LOCATION =
    createPattern("addFlowLocation");

  public static final PsiElementPattern.Capture<PsiLiteral> ADD_FLOW_LOCATION_PATTERN =
    createPattern("addFlowLocationPattern");

  @NotNull
  private static PsiElementPattern.Capture<PsiLiteral> createPattern(final String methodName) {
    PsiElementPattern.Capture<PsiLiteral> capture;
    // Both conditions must hold: the project has Spring facets, and the literal is argument index
    // 0 of a method with this name in the builder class, so a literal in any later argument
    // position is not matched.
    capture = psiElement(PsiLiteral.class).with(PROJECT_HAS_SPRING_FACETS_CONDITION).and(psiExpression().methodCallParameter(0,
                                                                                                                               psiMethod().withName(methodName).inClass(
                                                                                                                                 "org.springframework.webflow.config.FlowDefinitionRegistryBuilder")));
    return capture;
  }

  public void registerReferenceProviders(@NotNull final PsiReferenceRegistrar registrar) {
    final PsiReferenceProvider flowLocationReferenceProvider = new PsiReferenceProvider() {
      @Override
      @NotNull
      public PsiReference[] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        final String text = ElementManipulators.getValueText(element);
        // Directories must pass the filter so that intermediate path segments resolve, and a file
        // passes only if it is plain XML recognised as a Webflow model. A leading '/' resolves
        // from the root; otherwise the base path evaluator supplies the starting directories.
        final SpringResourcesBuilder builder = SpringResourcesBuilder.create(element, text).filter(psiFileSystemItem -> {
          if (psiFileSystemItem.isDirectory()) return true;
          final PsiFile file = psiFileSystemItem.getContainingFile();
          return isPlainXmlFile(file) && WebflowDomModelManager.getInstance(psiFileSystemItem.getProject()).isWebflow((XmlFile)file);
        }).fromRoot(startsWithChar(text, '/')).customDefaultPathEvaluator(createBasePathEvaluator(element));
        //noinspection ConstantConditions
        final PsiReference[] references = SpringResourcesUtil.getInstance().getReferences(builder);
        return references;
      }
    };
    // The same provider instance serves both flow location patterns at priority 100.
    registrar.registerReferenceProvider(ADD_FLOW_LOCATION, flowLocationReferenceProvider, 100.0);
    registrar.registerReferenceProvider(ADD_FLOW_LOCATION_PATTERN, flowLocationReferenceProvider, 100.0);
    registrar.registerReferenceProvider(BASE_PATH, new PsiReferenceProvider() {
      @Override
      @NotNull
      public PsiReference[] getReferencesByElement(@NotNull final PsiElement element, @NotNull final ProcessingContext context) {
        final String text = ElementManipulators.getValueText(element);
        // Only directories are valid base path targets, and a trailing slash such as "flows/" is
        // accepted rather than reported.
        final SpringResourcesBuilder builder =
          SpringResourcesBuilder.create(element, text).filter(PsiFileSystemItem::isDirectory).endingSlashNotAllowed(false).fromRoot(
            startsWithChar(text, '/'));
        //noinspection ConstantConditions
        final PsiReference[] references = SpringResourcesUtil.getInstance().getReferences(builder);
        return references;
      }
    }, 100);
  }

  /**
   * The returned evaluator ignores its file argument and finds the base path through the literal's
   * enclosing method instead.
   */
  private static Function<PsiFile,Collection<PsiFileSystemItem>> createBasePathEvaluator(@NotNull PsiElement element) {
    return psiFile -> {
      final PsiElement context = element.getOriginalElement();
      // Only a setBasePath call inside the same method counts. A literal outside any method yields
      // null, leaving no default directories.
      final PsiMethod setBasePath = PsiTreeUtil.getParentOfType(context.getParent(), PsiMethod.class);
      if (setBasePath == null) {
        return null;
      }
      // Walks every literal in the method in traversal order and stops at the first one matching
      // BASE_PATH, so with two setBasePath calls the first one wins. The items its references
      // resolve to become the default directories.
      for (final PsiLiteral literal : psiTraverser().withRoot(setBasePath).filter(PsiLiteral.class)) {
        if (BASE_PATH.accepts(literal)) {
          return SpringResourcesUtil.getInstance().getResourceItems(literal.getReferences(), Conditions.alwaysTrue());
        }
      }
      return null;
    };
  }

  /**
   * Declared below the methods that read it, which is fine because it is only read when providers
   * run, after class initialization.
   */
  public static final PsiElementPattern.Capture<PsiLiteral> BASE_PATH =
    psiElement(PsiLiteral.class).with(PROJECT_HAS_SPRING_FACETS_CONDITION).and(
      psiExpression().methodCallParameter(0, psiMethod().withName("setBasePath").inClass(
        "org.springframework.webflow.config.FlowDefinitionRegistryBuilder")));
}

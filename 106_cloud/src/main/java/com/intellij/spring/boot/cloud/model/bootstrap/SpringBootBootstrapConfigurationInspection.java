/*
 * Flags a Spring configuration class that belongs to a Spring Cloud bootstrap file set but also
 * turns up as a bean in a main application context. checkClass runs a chain of early exits: no
 * module, no name identifier, no Spring facet, no Spring Cloud Commons, not a configuration class,
 * not in a bootstrap file set, or the SPI lookup result. It then searches each model whose file
 * set depends on that bootstrap set. The first hit yields one weak warning on the class name, and
 * null means nothing to report.
 */
package com.intellij.spring.boot.cloud.model.bootstrap;

import com.intellij.codeInspection.AbstractBaseUastLocalInspectionTool;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiManager;
import com.intellij.spring.CommonSpringModel;
import com.intellij.spring.SpringManager;
import com.intellij.spring.boot.cloud.SpringCloudBundle;
import com.intellij.spring.boot.cloud.library.SpringCloudLibraryUtil;
import com.intellij.spring.contexts.model.SpringModel;
import com.intellij.spring.facet.SpringFacet;
import com.intellij.spring.facet.SpringFileSet;
import com.intellij.spring.facet.SpringFileSetService;
import com.intellij.spring.model.SpringBeanPointer;
import com.intellij.spring.model.SpringModelSearchParameters;
import com.intellij.spring.model.utils.SpringCommonUtils;
import com.intellij.spring.spi.SpringSpiManager;
import com.intellij.util.CommonProcessors;
import com.intellij.util.PairProcessor;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.uast.UClass;

public class SpringBootBootstrapConfigurationInspection extends AbstractBaseUastLocalInspectionTool {

  @Nullable
  @Override
  public ProblemDescriptor[] checkClass(@NotNull UClass aClass, @NotNull InspectionManager manager, boolean isOnTheFly) {
    Module module = ModuleUtilCore.findModuleForPsiElement(aClass);
    if (module == null) return null;

    PsiIdentifier nameIdentifier = aClass.getNameIdentifier();
    if (nameIdentifier == null) return null;

    SpringFacet springFacet = SpringFacet.getInstance(module);
    if (springFacet == null) return null;

    if (!SpringCloudLibraryUtil.hasSpringCloudCommons(module)) return null;
    if (!SpringCommonUtils.isConfiguration(aClass)) return null;

    // Membership is decided by the virtual file of the class's containing file, so a class outside
    // every bootstrap file set is never checked.
    SpringBootBootstrapFileSet bootstrapFileSet = findBootstrapFileSet(springFacet, aClass.getContainingFile().getVirtualFile());
    if (bootstrapFileSet == null) return null;

    PsiManager psiManager = PsiManager.getInstance(module.getProject());
    // The processor answers false, which stops the walk, at the first listed class that the PSI
    // manager finds equivalent to aClass, and answers true to continue for every other class.
    PairProcessor<IProperty, PsiClass> findFirstProcessor = (p, c) -> !psiManager.areElementsEquivalent(c, aClass);
    boolean foundInPropertyValue = SpringSpiManager.getInstance(module)
      .processClassesListValues(false, "org.springframework.cloud.bootstrap.BootstrapConfiguration", findFirstProcessor);

    // A class not listed in the SPI values under the bootstrap configuration key is not reported.
    if (foundInPropertyValue) return null;

    // Models are fetched without their dependencies, and the dependency on the bootstrap file set
    // is tested explicitly below.
    Set<SpringModel> models = SpringManager.getInstance(module.getProject()).getAllModelsWithoutDependencies(module);

    for (SpringModel model : models) {
      SpringFileSet fileSet = model.getFileSet();
      if (fileSet == null) continue;

      // Only contexts that list the bootstrap set among their dependencies are searched, such as
      // the Boot file set that the model extender links through addDependency.
      if (fileSet.getDependencyFileSets().contains(bootstrapFileSet)) {
        for (CommonSpringModel commonSpringModel : model.getModelsToProcess()) {
          if (commonSpringModel instanceof SpringModel) {
            SpringFileSet modelFileSet = ((SpringModel)commonSpringModel).getFileSet();

            // The bootstrap model itself is skipped by id, because aClass is a bean there by
            // construction and would otherwise always be reported.
            if (modelFileSet != null && bootstrapFileSet.getId().equals(modelFileSet.getId())) continue;
          }

          CommonProcessors.FindFirstProcessor<SpringBeanPointer>
            processor = new CommonProcessors.FindFirstProcessor<>();
          // FindFirstProcessor stops at the first bean pointer matching aClass, so the search ends
          // early on a hit.
          commonSpringModel.processByClass(SpringModelSearchParameters.byClass(aClass), processor);

          if (processor.isFound()) {
            // The holder is built only on a hit and returned at once, so at most one problem is
            // reported per class.
            ProblemsHolder holder = new ProblemsHolder(manager, aClass.getContainingFile(), isOnTheFly);
            holder.registerProblem(nameIdentifier,
                                   SpringCloudBundle.message("spring.cloud.bootstrap.configuration.component.scanned"),
                                   ProblemHighlightType.WEAK_WARNING);
            return holder.getResultsArray();
          }
        }
      }
    }

    return null;
  }

  @Nullable
  private static SpringBootBootstrapFileSet findBootstrapFileSet(SpringFacet springFacet, VirtualFile file) {
    // Returns the first bootstrap set among the facet's model provider sets that contains file, or
    // null when none does.
    for (SpringFileSet fileSet : SpringFileSetService.getInstance().getModelProviderSets(springFacet)) {
      if (fileSet instanceof SpringBootBootstrapFileSet && fileSet.hasFile(file)) {
        return (SpringBootBootstrapFileSet)fileSet;
      }
    }

    return null;
  }

}

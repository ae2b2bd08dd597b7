/*
 * Static helpers that collect CDI injection points and work out which bean descriptors can satisfy
 * them. Injection points come from four sources: @Inject members, producers, observer methods and
 * disposer methods. They can be gathered per module (cached), per search scope or per class, and
 * narrowed to those whose declared type is assignable from a given type. Bean resolution goes to
 * the module's CdiManager, and filterDescriptors then runs the results through a fixed pipeline of
 * container, alternative, veto, discovery-mode and scan-exclude filters. Settings from beans.xml
 * are read only when getBeansXml finds exactly one model with exactly one root.
 */
package com.intellij.cdi.utils;

import com.intellij.cdi.beans.AbstractCdiBeanDescriptor;
import com.intellij.cdi.beans.CdiBeanDescriptor;
import com.intellij.cdi.beans.CdiBeanPsiClassDescriptor;
import com.intellij.cdi.beans.InjectionPointDescriptor;
import com.intellij.cdi.jam.CdiJamModel;
import com.intellij.cdi.jam.events.CdiObserves;
import com.intellij.cdi.jam.inject.CdiInject;
import com.intellij.cdi.jam.lifecycle.CdiDispose;
import com.intellij.cdi.jam.producers.CdiProduces;
import com.intellij.cdi.manager.CdiDescriptorsFactory;
import com.intellij.cdi.manager.CdiManager;
import com.intellij.cdi.model.CdiBeansXmlDomModelManager;
import com.intellij.cdi.model.CdiBeansXmlModel;
import com.intellij.cdi.model.xml.AlternativeClass;
import com.intellij.cdi.model.xml.Alternatives;
import com.intellij.cdi.model.xml.BeanDiscoveryMode;
import com.intellij.cdi.model.xml.Beans;
import com.intellij.cdi.model.xml.Exclude;
import com.intellij.cdi.model.xml.Scan;
import com.intellij.cdi.model.xml.StereotypeClass;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.jam.JamService;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;
import com.intellij.util.xml.DomFileElement;
import com.intellij.util.xml.DomUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public class CdiInjectionUtils {

  private CdiInjectionUtils() {
  }

  /**
   * Maps each inject to an injection point whose declared type is assignable from psiType,
   * skipping points with a null type. If several points of one inject match, later ones overwrite
   * earlier ones, so each inject appears at most once. For example, an inject with parameters
   * (Object, String) checked against String keeps the String descriptor.
   */
  public static Map<CdiInject, InjectionPointDescriptor> getInjects(@NotNull PsiType psiType,
                                                                      @NotNull List<CdiInject> injects) {
    Map<CdiInject, InjectionPointDescriptor> result = new HashMap<>();
    for (CdiInject inject : injects) {
      List<InjectionPointDescriptor> injectionPoints = inject.getInjectionPoints();
      for (InjectionPointDescriptor descriptor : injectionPoints) {
        PsiType injectionPointType = descriptor.getType();
        if (injectionPointType != null && injectionPointType.isAssignableFrom(psiType)) {
          result.put(inject, descriptor);
        }
      }
    }
    return result;
  }

  public static List<InjectionPointDescriptor> getInjectionPoints(final @NotNull PsiMethod method) {
    List<InjectionPointDescriptor> ips = ContainerUtil.newLinkedList();
    for (final PsiParameter psiParameter : method.getParameterList().getParameters()) {
      if (!AnnotationUtil.isAnnotated(psiParameter, Arrays.asList("javax.enterprise.event.Observes", "javax.enterprise.inject.Disposes", "javax.decorator.Delegate"))) {
        ips.add(new InjectionPointDescriptor(psiParameter));
      }
    }

    return ips;
  }

  /**
   * The value is cached on the module and recomputed only when the Java structure modification
   * count changes. The scope covers the module together with its dependencies and libraries.
   */
  public static Set<InjectionPointDescriptor> getInjectionPoints(final @NotNull Module module) {
    return CachedValuesManager.getManager(module.getProject()).getCachedValue(module, () -> {
      Set<InjectionPointDescriptor> ips = getInjectionPoints(module, GlobalSearchScope.moduleWithDependenciesAndLibrariesScope(module));
      return CachedValueProvider.Result.create(ips, PsiModificationTracker.JAVA_STRUCTURE_MODIFICATION_COUNT);
    });

  }

  /**
   * Unions the points of all four sources found in the scope into one set. Observer and disposer
   * entries whose PsiMethod is null contribute nothing.
   */
  public static Set<InjectionPointDescriptor> getInjectionPoints(final @NotNull Module module,
                                                              @NotNull GlobalSearchScope scope) {
    Set<InjectionPointDescriptor> ips = new HashSet<>();
    for (CdiInject inject : CdiJamModel.getModel(module).getInjects(scope)) {
      ips.addAll(inject.getInjectionPoints());
    }
    for (CdiProduces produces : CdiJamModel.getModel(module).getProduces(scope)) {
      ips.addAll(produces.getInjectionPoints());
    }
    for (CdiObserves observes : CdiJamModel.getModel(module).getObserves(scope)) {
      PsiMethod method = observes.getPsiMethod();
      if (method != null) {
        ips.addAll(CdiInjectionUtils.getInjectionPoints(method));
      }
    }
    for (CdiDispose dispose : CdiJamModel.getModel(module).getDisposes(scope)) {
      PsiMethod method = dispose.getPsiMethod();
      if (method != null) {
        ips.addAll(CdiInjectionUtils.getInjectionPoints(method));
      }
    }
    return ips;
  }

  /**
   * Gathers the same four sources as the module variant, but only from one class: inject and
   * producer members come through JamService, while observer and disposer methods come from
   * CdiCommonUtils.
   */
  public static Set<InjectionPointDescriptor> getInjectionPoints(final @NotNull PsiClass psiClass) {
    Set<InjectionPointDescriptor> ips = new HashSet<>();
    JamService service = JamService.getJamService(psiClass.getProject());
    for (CdiInject inject : service.getAnnotatedMembersList(psiClass, CdiInject.SEM_KEY, true, true, true, true)) {
      ips.addAll(inject.getInjectionPoints());
    }

    for (CdiProduces produces : service.getAnnotatedMembersList(psiClass, CdiProduces.SEM_KEY, true, true, true, true)) {
      ips.addAll(produces.getInjectionPoints());
    }

    for (PsiMethod observesMethod : CdiCommonUtils.getObservesMethods(psiClass)) {
      ips.addAll(CdiInjectionUtils.getInjectionPoints(observesMethod));
    }

    for (PsiMethod disposerMethod : CdiCommonUtils.getDisposerMethods(psiClass)) {
      ips.addAll(CdiInjectionUtils.getInjectionPoints(disposerMethod));
    }

    return ips;
  }

  /**
   * Keeps only descriptors whose declared type is assignable from psiType; those with a null type
   * are dropped. For example, a point typed Collection<String> is kept for ArrayList<String>.
   */
  public static Set<InjectionPointDescriptor> getInjectionPoints(@NotNull PsiType psiType,
                                                                 @NotNull Set<InjectionPointDescriptor> ipd) {
    Set<InjectionPointDescriptor> result = new HashSet<>();
    for (InjectionPointDescriptor descriptor : ipd) {
      final PsiType injectionPointType = descriptor.getType();

      if (injectionPointType != null && injectionPointType.isAssignableFrom(psiType)) {
        result.add(descriptor);
      }
    }
    return result;
  }

  /**
   * Method will filter non satisfied beans (according to deployment descriptor absense or current discovery mode), saturate all available alternartives and reconsider vetoed beans.
   */
  public static Set<CdiBeanDescriptor> getInjectedBeans(@NotNull InjectionPointDescriptor ipd) {
    // Turns on all three optional filters.
    return getInjectedBeans(ipd, true, true, true);
  }

  /**
   * Resolves in the module of the point's owner, using the point's declared type.
   */
  public static Set<CdiBeanDescriptor> getInjectedBeans(@NotNull InjectionPointDescriptor ipd, boolean checkVetoed, boolean checkDiscoveryMode, boolean checkExcludedFilters) {
    return CdiInjectionUtils.getInjectedBeans(ipd.getOwner(), ipd.getType(), checkVetoed, checkDiscoveryMode, checkExcludedFilters);
  }

  /**
   * Keeps a bean only if it has a class (the bean class itself or the member's containing class)
   * that is not vetoed. Beans with no such class are dropped too.
   */
  public static Set<CdiBeanDescriptor> filterVetoedBeans(@NotNull final Set<CdiBeanDescriptor> allBeans, @NotNull Module module) {
    Set<CdiBeanDescriptor> filtered = new HashSet<>();

    for (CdiBeanDescriptor beanDescriptor : allBeans) {
      PsiClass psiClass = getContaingClass(beanDescriptor);
      if (psiClass != null && !isVetoedClass(module, psiClass)) {
        filtered.add(beanDescriptor);
      }
    }

    return filtered;
  }

  /**
   * Applies the bean-discovery-mode rules taken from getBeanDiscoveryMode.
   */
  @NotNull
  public static Set<CdiBeanDescriptor> filterBeanDiscoveryMode(@NotNull final Set<CdiBeanDescriptor> allBeans, @NotNull Module module) {
    BeanDiscoveryMode value = getBeanDiscoveryMode(module);

    // NONE means no bean is discoverable.
    if (value == BeanDiscoveryMode.NONE) {
      return Collections.emptySet();
    }

    // ALL returns the same set instance unchanged.
    if (value == BeanDiscoveryMode.ALL) {
      return allBeans;
    }

    // In every other mode, a bean is kept when its identifying element carries one of the
    // bean-defining annotations, or when it is a class recognised as an EJB or a JPA entity.
    final Set<CdiBeanDescriptor> filtered = new com.intellij.util.containers.hash.HashSet<>();
    Collection<String> qualifiedNames = CdiCommonUtils.collectCdiBeansAnnotations(module);
    // A @Named annotation alone does not make a bean discoverable here, so it is removed from the
    // collected names before matching.
    qualifiedNames.removeAll(getNonScannedBeanDiscoveryModeAnnos());

    for (CdiBeanDescriptor beanDescriptor : allBeans) {
      PsiMember psiMember = beanDescriptor.getIdentifyingElement();
      if (AnnotationUtil.findAnnotations(psiMember, qualifiedNames).length > 0) {
        filtered.add(beanDescriptor);
      } else if (psiMember instanceof PsiClass
        && (CdiManagedBeanValidationUtils.isEjbBean((PsiClass)psiMember) || CdiManagedBeanValidationUtils.isJpaEntity((PsiClass)psiMember))){
        filtered.add(beanDescriptor);
      }
    }

    return filtered;
  }

  /**
   * Lists the annotation names that must not count as bean-defining in the annotated discovery
   * mode.
   */
  private static Collection<String> getNonScannedBeanDiscoveryModeAnnos() {
    return Collections.singleton("javax.inject.Named");
  }

  /**
   * Returns ALL when there is no single beans.xml or it has no bean-discovery-mode attribute. When
   * the attribute is present but its value cannot be read as an enum constant, the result is
   * ANNOTATED.
   */
  @NotNull
  public static BeanDiscoveryMode getBeanDiscoveryMode(@NotNull Module module) {
    Beans beans = getBeansXml(module);
    if (beans != null && DomUtil.hasXml(beans.getBeanDiscoveryMode())) {
      BeanDiscoveryMode discoveryMode = beans.getBeanDiscoveryMode().getValue();
      return discoveryMode != null ? discoveryMode : BeanDiscoveryMode.ANNOTATED;
    }

    return BeanDiscoveryMode.ALL;
  }

  /**
   * Returns null when the module has zero or several beans.xml models, or when the single model
   * has several roots. Such ambiguous setups are then handled the same way as a missing
   * descriptor.
   */
  @Nullable
  private static Beans getBeansXml(@NotNull Module module) {
    List<CdiBeansXmlModel> models = CdiBeansXmlDomModelManager.getInstance(module.getProject()).getAllModels(module);
    if (models.size() == 1) {
      CdiBeansXmlModel beansXmlModel = models.iterator().next();
      List<DomFileElement<Beans>> roots = beansXmlModel.getRoots();
      if (roots.size() == 1) {
        return roots.get(0).getRootElement();
      }
    }
    return null;
  }

  /**
   * Drops beans whose class name matches an exclude entry of a scan element in beans.xml. Each
   * entry is read as an Ant-style pattern and turned into a regular expression.
   */
  @NotNull
  public static Set<CdiBeanDescriptor> filterScanExcludedBeans(@NotNull final Set<CdiBeanDescriptor> allBeans, @NotNull Module module) {
    final Beans beans = getBeansXml(module);
    // With no single beans.xml there is nothing to exclude, and the input set is returned as is.
    if (beans == null) {
      return allBeans;
    }


    Set<Pattern> patterns = new com.intellij.util.containers.hash.HashSet<>();
    for (Scan scan : beans.getScans()) {
      for (Exclude exclude: scan.getExcludes()) {
        String text = exclude.getName().getRawText();
        if (text != null) {
          try {
            String regexp = FileUtil.convertAntToRegexp(text);
            // An exclude entry whose converted pattern fails to compile is skipped, and the
            // remaining entries still apply.
            patterns.add(Pattern.compile(regexp));
          } catch (PatternSyntaxException ignore){
          }
        }
      }
    }

    // When no usable pattern was found, the input set is returned unchanged.
    if (patterns.size() == 0) {
      return allBeans;
    }

    Set<CdiBeanDescriptor> filtered = new com.intellij.util.containers.hash.HashSet<>();

    for (CdiBeanDescriptor descriptor : allBeans) {
      PsiClass psiClass = getContaingClass(descriptor);
      // Beans with no resolvable class are dropped along with the excluded ones.
      if (psiClass != null && !isExcludeClass(patterns, psiClass)) {
        filtered.add(descriptor);
      }
    }

    return filtered;
  }

  /**
   * A class bean is its own class; for a member such as a producer method or field, this is the
   * declaring class, which may be null.
   */
  private static PsiClass getContaingClass(CdiBeanDescriptor descriptor) {
    PsiMember identifyingElement = descriptor.getIdentifyingElement();
    return identifyingElement instanceof PsiClass ? (PsiClass)identifyingElement : identifyingElement.getContainingClass();
  }

  /**
   * Returns true on the first pattern that matches the whole qualified name. A class without a
   * qualified name, such as an anonymous class, is never excluded.
   */
  private static boolean isExcludeClass(Set<Pattern> patterns, PsiClass psiClass) {
    String qualifiedName = psiClass.getQualifiedName();
    if (qualifiedName != null) {
      for (Pattern pattern : patterns) {
        if (pattern.matcher(qualifiedName).matches()) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * A class counts as injectable only if it is a managed bean, is not vetoed, and its descriptor
   * survives the full filter pipeline with every optional check enabled.
   */
  public static boolean canBeInjected(@NotNull final PsiClass psiClass, @NotNull Module module) {
    if (!isManagedBean(psiClass)) {
      return false;
    }

    if (isVetoedClass(module, psiClass)) {
      return false;
    }

    Set<CdiBeanDescriptor> descriptors = Collections.singleton(CdiDescriptorsFactory.createCdiBeanDescriptor(psiClass));
    return filterDescriptors(module, descriptors, true, true, true).size() > 0;
  }

  /**
   * A managed bean must not be parameterized, must be either concrete or a decorator, and must not
   * be a non-static inner class.
   */
  public static boolean isManagedBean(@NotNull PsiClass psiClass) {
    return !CdiManagedBeanValidationUtils.isParameterizedType(psiClass) &&
      (CdiManagedBeanValidationUtils.isConcreteClass(psiClass)|| CdiManagedBeanValidationUtils.isDecoratorClass(psiClass))
      && !CdiManagedBeanValidationUtils.isNonStaticInner(psiClass);
  }

  public static boolean isVetoedClass(@NotNull Module module, @NotNull PsiClass psiClass) {
    // The hierarchy flag is not set, since @Vetoed on a supertype is not inherited by this class.
    if (AnnotationUtil.isAnnotated(psiClass, "javax.enterprise.inject.Vetoed", false)) {
      return true;
    }

    // A class that is not annotated itself is still vetoed when it lies in any package that
    // CdiCommonUtils reports as vetoed for the module.
    JavaPsiFacade facade = JavaPsiFacade.getInstance(module.getProject());
    for (PsiPackage vetoedPackage : CdiCommonUtils.getVetoedPackages(module)) {
      if (facade.isInPackage(psiClass, vetoedPackage)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns an empty set when the owner belongs to no module; otherwise it resolves the candidates
   * by type and then filters them.
   */
  @NotNull
  public static Set<CdiBeanDescriptor> getInjectedBeans(@NotNull PsiModifierListOwner owner, PsiType type, boolean checkVetoed, boolean checkDiscoveryMode, boolean checkExcluded) {
    Module module = ModuleUtilCore.findModuleForPsiElement(owner);
    if (module == null) {
      return Collections.emptySet();
    }

    return filterDescriptors(module, getInjectedBeans(owner, module, type), checkVetoed, checkDiscoveryMode, checkExcluded);
  }

  /**
   * Container filtering and alternative selection always run, in this order, before the optional
   * veto, discovery-mode and scan-exclude filters. Alternative selection therefore sees the beans
   * before those optional filters remove any.
   */
  private static Set<CdiBeanDescriptor> filterDescriptors(Module module, Set<CdiBeanDescriptor> allBeans, boolean checkVetoed, boolean checkDiscoveryMode, boolean checkExcludeFilters) {
    allBeans = filterUnsatisfiedDescriptors(allBeans);
    allBeans = chooseAlternatives(allBeans, module);
    if (checkVetoed) {
      allBeans = filterVetoedBeans(allBeans, module);
    }
    if (checkDiscoveryMode) {
      allBeans = filterBeanDiscoveryMode(allBeans, module);
    }
    if (checkExcludeFilters) {
      allBeans = filterScanExcludedBeans(allBeans, module);
    }
    return allBeans;
  }

  private static Set<CdiBeanDescriptor> filterUnsatisfiedDescriptors(@NotNull Set<CdiBeanDescriptor> beans) {
    // The filtered result is copied into a LinkedHashSet, which keeps the iteration order of the
    // input.
    return new LinkedHashSet<>(ContainerUtil.filter(beans, descriptor -> isLoadedInContainer(descriptor)));
  }

  // A bean from a CDI 1.1+ module without any beans.xml is not loaded
  private static boolean isLoadedInContainer(@NotNull CdiBeanDescriptor descriptor) {
    // A descriptor without an identifying element, or one whose module cannot be found, is treated
    // as loaded.
    PsiMember identifyingElement = descriptor.getIdentifyingElement();
    if (identifyingElement != null) {
      Module moduleForPsiElement = ModuleUtilCore.findModuleForPsiElement(identifyingElement);
      // The beans.xml check applies only when CdiCommonUtils reports CDI 1.1 as installed in the
      // bean's own module, which can differ from the module doing the injection.
      if (moduleForPsiElement != null && CdiCommonUtils.isCdiInstalled(moduleForPsiElement, CdiVersion.CDI_1_1)) {
        List<CdiBeansXmlModel> allModels = CdiBeansXmlDomModelManager.getInstance(moduleForPsiElement.getProject()).getAllModels(moduleForPsiElement);
        if (allModels.isEmpty()) {
          return false;
        }
      }
    }
    return true;
  }

  @NotNull
  private static Set<CdiBeanDescriptor> chooseAlternatives(@NotNull Set<CdiBeanDescriptor> allBeans, @NotNull Module module) {
    Set<AbstractCdiBeanDescriptor> alternatives = new com.intellij.util.containers.hash.HashSet<>();
    Set<CdiBeanDescriptor> nonAlternatives = new com.intellij.util.containers.hash.HashSet<>();

    for (CdiBeanDescriptor descriptor : allBeans) {
      if (descriptor instanceof AbstractCdiBeanDescriptor) {
        PsiMember annotatedItem = ((AbstractCdiBeanDescriptor)descriptor).getAnnotatedItem();
        if (CdiCommonUtils.isAlternativeAnnotated(annotatedItem)) {
          alternatives.add(((AbstractCdiBeanDescriptor)descriptor));
          continue;
        }
      }

      nonAlternatives.add(descriptor);
    }

    if (alternatives.size() > 0) {
      Beans beans = getBeansXml(module);
      if (beans != null) {
        Set<CdiBeanDescriptor> result = new com.intellij.util.containers.hash.HashSet<>();
        for (Alternatives definedAlternatives : beans.getAlternativeses()) {
          for (AlternativeClass alternativeClass : definedAlternatives.getClasses()) {
            String alternativeClassFQN = alternativeClass.getStringValue();
            if (!StringUtil.isEmptyOrSpaces(alternativeClassFQN)) {
              for (CdiBeanDescriptor beanDescriptor : alternatives) {
                // A class bean is matched by its own name, and any other descriptor by the name of
                // its annotated item's containing class.
                PsiClass psiClass = (beanDescriptor instanceof CdiBeanPsiClassDescriptor)
                  ? ((CdiBeanPsiClassDescriptor)beanDescriptor).getAnnotatedItem()
                  : ((AbstractCdiBeanDescriptor)beanDescriptor).getAnnotatedItem().getContainingClass();
                if (psiClass == null) {
                  continue;
                }

                if (alternativeClassFQN.equals(psiClass.getQualifiedName())) {
                  result.add(beanDescriptor);
                }
              }
            }
          }
          for (StereotypeClass stereotypeClass : definedAlternatives.getStereotypes()) {
            String stereotypeClassValue = stereotypeClass.getStringValue();
            // A stereotype entry with no value is skipped.
            if (stereotypeClassValue == null) {
              continue;
            }

            for (AbstractCdiBeanDescriptor beanDescriptor : alternatives) {
              PsiMember psiMember = beanDescriptor.getAnnotatedItem();
              // Any alternative whose annotated item carries the listed stereotype annotation is
              // enabled, even if its class is not listed.
              if (AnnotationUtil.isAnnotated(psiMember, Collections.singleton(stereotypeClassValue))) {
                result.add(beanDescriptor);
              }
            }
          }
        }

        // When beans.xml is present but enables none of the found alternatives, the code falls
        // through and returns the non-alternatives.
        if (result.size() > 0) {
          return result;
        }
      }
    }

    return nonAlternatives;
  }

  /**
   * Type-safe resolution is delegated to the module's CdiManager service, and no filtering is
   * applied here.
   */
  public static Set<CdiBeanDescriptor> getInjectedBeans(@NotNull PsiModifierListOwner psiMember, @NotNull Module module, PsiType type) {
    return CdiManager.getService(module).resolveBeanByType(psiMember, module, type);
  }
}

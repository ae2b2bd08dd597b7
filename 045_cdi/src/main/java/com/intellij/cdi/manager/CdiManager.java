/*
 * Resolves the CDI beans that can satisfy an injection point within one module. A request enters
 * through resolveBeanByType or resolveBeanByClass. Classes are resolved by searching the requested
 * class and its inheritors for concrete, constructible classes whose qualifiers match. A
 * specializing bean then replaces the bean it specializes, producer fields and methods with an
 * assignable type are added, and @Typed restrictions remove beans that do not expose the requested
 * type. Array types are resolved through producers alone. Qualifier matching on every path goes
 * through hasAnnotated, which treats Default, Any and New as no qualifier and compares binding
 * attribute values.
 */
package com.intellij.cdi.manager;

import com.intellij.cdi.beans.CdiBeanDescriptor;
import com.intellij.cdi.beans.ManagedBeanDescriptor;
import com.intellij.cdi.jam.CdiJamModel;
import com.intellij.cdi.jam.specialization.CdiSpecializes;
import com.intellij.cdi.utils.CdiCommonUtils;
import com.intellij.codeInsight.AnnotationUtil;
import com.intellij.jam.model.util.JamCommonUtil;
import com.intellij.javaee.model.annotations.AnnotationGenericValue;
import com.intellij.javaee.model.annotations.AnnotationModelUtil;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleServiceManager;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.CommonClassNames;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnnotationMemberValue;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiType;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.AnnotatedElementsSearch;
import com.intellij.psi.search.searches.AnnotatedMembersSearch;
import com.intellij.psi.search.searches.ClassInheritorsSearch;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtil;
import com.intellij.util.Processor;
import com.intellij.util.Query;
import com.intellij.util.containers.ContainerUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.cdi.manager.CdiDescriptorsFactory.createCdiBeanDescriptor;
import static com.intellij.cdi.manager.CdiDescriptorsFactory.createProducerCdiBeanDescriptor;
import static com.intellij.cdi.utils.CdiCommonUtils.getOriginalPsiClass;
import static com.intellij.cdi.utils.CdiCommonUtils.getQualifierClasses;
import static com.intellij.cdi.utils.CdiManagedBeanValidationUtils.hasAppropriateConstructor;
import static com.intellij.cdi.utils.CdiManagedBeanValidationUtils.isConcreteClass;
import static com.intellij.cdi.utils.CdiManagedBeanValidationUtils.isNonStaticInner;
import static com.intellij.psi.search.GlobalSearchScope.moduleWithDependenciesAndLibrariesScope;

/**
 * Holds only the module fixed at construction. Every search uses that module with its dependencies
 * and libraries, except getAnnotationClass, which looks in the whole project scope.
 */
public class CdiManager {

  /**
   * Types resolved to a single descriptor of the requested class itself, with no inheritor search,
   * when the injection point carries no qualifiers.
   */
  public final static List<String> BUILD_IN_CLASSES = Arrays.asList("javax.enterprise.inject.spi.BeanManager", "javax.servlet.http.HttpServletRequest",
                                                                    "javax.servlet.http.HttpSession", "javax.jms.JMSContext", "javax.batch.runtime.context.JobContext",
                                                                    "javax.batch.runtime.context.StepContext", "java.security.Principal",
                                                                    "javax.servlet.ServletContext", "javax.transaction.UserTransaction",
                                                                    "javax.validation.ValidationFactory", "javax.validation.Validator", "javax.faces.flow.builder.FlowBuilder", "javax.persistence.EntityManager");


  /**
   * Qualifiers that do not narrow a match: a binding list made only of these, or an empty one, is
   * handled as the default case by hasAnnotated.
   */
  private static final Set<String> IGNORED_BINDING_ANNOTATIONS = new HashSet<>();
  static {
    IGNORED_BINDING_ANNOTATIONS.add("javax.enterprise.inject.Default");
    IGNORED_BINDING_ANNOTATIONS.add("javax.enterprise.inject.Any");
    IGNORED_BINDING_ANNOTATIONS.add("javax.enterprise.inject.New");
  }

  private final Module myModule;

  public CdiManager(@NotNull Module module) {
    myModule = module;
  }

  @Nullable
  public Set<CdiBeanDescriptor> resolveBeanByName(String beanName) {
    return null;
  }


  /**
   * Reads the qualifiers of the injection point and resolves by type. The module argument is used
   * only to map the type to its class; qualifier lookups and searches use the manager's own
   * module. A non-array type that maps to no class yields an empty set.
   */
  @NotNull
  public Set<CdiBeanDescriptor> resolveBeanByType(@NotNull PsiModifierListOwner psiMember, @NotNull Module module, PsiType type) {
    final PsiAnnotation[] bindingTypes = CdiCommonUtils.getQualifierAnnotations(psiMember);
    // An array type has no class whose inheritors could be searched, so only producers with an
    // assignable type are considered.
    if (type instanceof PsiArrayType) {
      return resolveProducesBeans(type, getQualifierClasses(getModule()), bindingTypes);
    }
    final PsiClass originalPsiClass = getOriginalPsiClass(type, module);
    if (originalPsiClass != null) {
      final Set<CdiBeanDescriptor> descriptors = resolveBeanByClass(originalPsiClass, bindingTypes);

      // a decorator's delegate injection point must not resolve to the decorator itself
      if (AnnotationUtil.isAnnotated(psiMember, "javax.decorator.Delegate", true)) {
        // With strict set to false, a member that is itself a class counts as its own container.
        // With no enclosing class, the descriptors are returned unfiltered.
        final PsiClass containingClass = PsiTreeUtil.getParentOfType(psiMember, PsiClass.class, false);
        if (containingClass != null) {
          return filterDecoratorDescriptors(descriptors, containingClass);
        }

      }
      return descriptors;
    }
    return Collections.emptySet();
  }

  /**
   * Copies every descriptor except those whose identifying element equals the given class, so the
   * input set is left unchanged.
   */
  private static Set<CdiBeanDescriptor> filterDecoratorDescriptors(@NotNull Set<CdiBeanDescriptor> descriptors, @NotNull PsiClass aClass) {
    final Set<CdiBeanDescriptor> set = new HashSet<>();
    for (CdiBeanDescriptor descriptor : descriptors) {
      if (aClass.equals(descriptor.getIdentifyingElement())) {
        continue;
      }
      set.add(descriptor);
    }
    return set;
  }

  @NotNull
  public Set<CdiBeanDescriptor> resolveBeanByClass(@Nullable PsiClass psiClass, PsiAnnotation... bindings) {
    if (psiClass == null) {
      return Collections.emptySet();
    }
    Set<CdiBeanDescriptor> descriptors = new HashSet<>();
    Collection<PsiClass> allBindingTypesClasses = getQualifierClasses(getModule());
    final Set<? extends CdiBeanDescriptor> cdiBeanDescriptors = resolvePsiClassBeans(psiClass, allBindingTypesClasses, bindings);
    for (CdiBeanDescriptor beanDescriptor : cdiBeanDescriptors) {
      final CdiBeanDescriptor specializes = getSpecializes(beanDescriptor);
      descriptors.add(specializes == null ? beanDescriptor : specializes);
    }
    // createType builds the type of the class without type arguments, so producers are matched
    // against the class alone.
    descriptors.addAll(resolveProducesBeans(JavaPsiFacade.getElementFactory(getModule().getProject()).createType(psiClass), allBindingTypesClasses, bindings));
    return filterTypedCandidates(psiClass, descriptors);
  }

  /**
   * Only managed beans are checked. The first class mapping in the module's JAM model whose
   * specialized class equals the candidate's class wins, and a descriptor for the specializing
   * class is returned. Otherwise the result is null and the caller keeps the candidate.
   */
  @Nullable
  public CdiBeanDescriptor getSpecializes(@NotNull CdiBeanDescriptor candidate) {

    if(candidate instanceof ManagedBeanDescriptor){
      PsiClass candidateClass = ((ManagedBeanDescriptor)candidate).getIdentifyingElement();
      for (CdiSpecializes specializes : CdiJamModel.getModel(getModule()).getSpecializeses()) {

        if (specializes instanceof CdiSpecializes.ClassMapping) {
          PsiClass specializedClass = ((CdiSpecializes.ClassMapping)specializes).getSpecializedMember();

          if (candidateClass.equals(specializedClass)) {
            return createCdiBeanDescriptor(((CdiSpecializes.ClassMapping)specializes).getPsiElement());
          }
        }
      }
    }
    return null;
  }

  private static Set<CdiBeanDescriptor> filterTypedCandidates(@NotNull PsiClass psiClass, @NotNull Set<CdiBeanDescriptor> descriptors) {
    if (CommonClassNames.JAVA_LANG_OBJECT.equals(psiClass.getQualifiedName())) {
      return descriptors;
    }

    Set<CdiBeanDescriptor> filtered = new HashSet<CdiBeanDescriptor>();
    for (CdiBeanDescriptor descriptor : descriptors) {
      PsiAnnotation annotation = AnnotationUtil.findAnnotation(descriptor.getIdentifyingElement(), "javax.enterprise.inject.Typed");
      if (annotation != null) {
        final List<AnnotationGenericValue<PsiClass>> values = AnnotationModelUtil.getPsiClassArrayValue(annotation, "value");
        for (AnnotationGenericValue<PsiClass> genericValue : values) {
          PsiClass typedClass = genericValue.getValue();
          // The deep check lets an indirect subclass listed in @Typed count as well.
          if (typedClass != null && InheritanceUtil.isInheritorOrSelf(typedClass, psiClass, true)) {
            filtered.add(descriptor);
            break;
          }
        }
      } else {
        filtered.add(descriptor);
      }
    }
    return filtered;
  }

  private Set<CdiBeanDescriptor> resolveProducesBeans(@NotNull PsiType psiType,
                                                      Collection<PsiClass> allBindingTypesClasses,
                                                      PsiAnnotation[] bindings) {
    final Set<PsiMember> candidates = new HashSet<>();
    final Processor<PsiMember> processor = candidate -> {
      final PsiType productType = getProductType(candidate);
      if(productType != null && isAssignable(productType, psiType)) {
        if (hasAnnotated(candidate, bindings)) {
          candidates.add(candidate);
        }
      }
      return true;
    };

    final PsiClass producesAnnoClass = JavaPsiFacade.getInstance(getModule().getProject()).findClass("javax.enterprise.inject.Produces", moduleWithDependenciesAndLibrariesScope(getModule()));
    if (producesAnnoClass != null) {
      Query<PsiMember> query = AnnotatedMembersSearch.search(producesAnnoClass, moduleWithDependenciesAndLibrariesScope(getModule()));
      query.forEach(processor);
    }

    return new HashSet<>(ContainerUtil.mapNotNull(
      candidates,
      member -> createProducerCdiBeanDescriptor(member)));
  }

  /**
   * Array products are compared as they are. Any other product is mapped to its class and compared
   * as that class's type without type arguments, so a producer of List<String> is tested as List.
   * A product type that maps to no class never matches.
   */
  private boolean isAssignable(PsiType productType, PsiType psiType) {
    if (productType instanceof PsiArrayType) {
      return psiType.isAssignableFrom(productType);
    } else {
      final PsiClass originalProductClass = getOriginalPsiClass(productType, getModule());
      if (originalProductClass != null) {
        PsiClassType originalProductType = JavaPsiFacade.getElementFactory(getModule().getProject()).createType(originalProductClass);
        return psiType.isAssignableFrom(originalProductType);
      }
    }
    return false;
  }

  @Nullable
  private static PsiType getProductType(@Nullable PsiMember candidate) {
    if (candidate instanceof PsiField) {
      return ((PsiField)candidate).getType();
    }
    if (candidate instanceof PsiMethod) {
      return ((PsiMethod)candidate).getReturnType();
    }
    return null;
  }

  private Set<? extends CdiBeanDescriptor> resolvePsiClassBeans(@NotNull PsiClass psiClass,
                                                                Collection<PsiClass> allBindingTypesClasses,
                                                                PsiAnnotation[] bindings) {
    final String qualifiedName = psiClass.getQualifiedName();
    if (CommonClassNames.JAVA_LANG_OBJECT.equals(qualifiedName)) {
      return resolveJavaLangObjectBeans(psiClass, allBindingTypesClasses, bindings);
    }
    // Because || binds looser than &&, InjectionPoint resolves to its own descriptor whatever the
    // qualifiers, while the built-in types do so only when there are no qualifiers.
    if (bindings.length == 0 && BUILD_IN_CLASSES.contains(qualifiedName)||
        "javax.enterprise.inject.spi.InjectionPoint".equals(qualifiedName)) {
      return Collections.singleton(createCdiBeanDescriptor(psiClass));
    }

    final Set<PsiClass> candidates = new HashSet<>();
    // Keeps instantiable classes whose qualifiers match. Returning true lets the inheritor search
    // continue.
    final Processor<PsiClass> processor = candidate -> {
      if (isAppropriateCandidate(candidate)) {
        if (hasAnnotated(candidate, bindings)) {
          candidates.add(candidate);
        }
      }
      return true;
    };
    // the requested class itself is a candidate as well as all of its inheritors
    processor.process(psiClass);

    // Deep search over all inheritors, direct and indirect, in the module with dependencies and
    // libraries.
    final Query<PsiClass> classQuery = ClassInheritorsSearch.search(psiClass, moduleWithDependenciesAndLibrariesScope(getModule()), true);
    classQuery.forEach(processor);

    // With no qualifiers, the requested class is added whenever it is an appropriate candidate,
    // whatever qualifiers it carries itself.
    if (bindings.length == 0 && isAppropriateCandidate(psiClass)) {
      candidates.add(psiClass);
    }

    // The set removes duplicates, and nulls returned by the factory are dropped.
    return new HashSet<>(ContainerUtil.mapNotNull(
      candidates,
      candidate -> createCdiBeanDescriptor(candidate)));

  }

  /**
   * With no qualifiers, the answer is a single descriptor of Object itself. Otherwise candidates
   * come from classes annotated with the first qualifier whose class can be found, and each must
   * still match every qualifier. If no qualifier class is found, the result is empty.
   */
  private Set<? extends CdiBeanDescriptor> resolveJavaLangObjectBeans(@NotNull PsiClass psiClass,
                                                                      Collection<PsiClass> allBindingTypesClasses,
                                                                      PsiAnnotation[] bindings) {
    if (bindings.length == 0) {
      return Collections.singleton(createCdiBeanDescriptor(psiClass));
    }

    final Set<PsiClass> candidates = new HashSet<>();
    final Processor<PsiClass> processor = candidate -> {

      if (isAppropriateCandidate(candidate) &&
          InheritanceUtil.isInheritorOrSelf(candidate, psiClass, true)) {
        if (hasAnnotated(candidate, bindings)) {
          candidates.add(candidate);
        }
      }
      return true;
    };
    // searching all inheritors of Object is too broad, so only classes carrying a qualifier are inspected
    final PsiClass annotationClass = getAnnotationClass(bindings);
    if (annotationClass != null) {
      final Query<PsiClass> query = AnnotatedElementsSearch.searchPsiClasses(annotationClass, moduleWithDependenciesAndLibrariesScope(getModule()));
      query.forEach(processor);
    }

    return new HashSet<>(ContainerUtil.mapNotNull(
      candidates,
      candidate -> createCdiBeanDescriptor(candidate)));
  }

  /**
   * Returns the class of the first binding whose qualified name is found in the project scope. It
   * returns null when bindings is empty or none is found.
   */
  @Nullable
  private PsiClass getAnnotationClass(PsiAnnotation[] bindings) {
    for (PsiAnnotation binding : bindings) {
      final String qualifiedName = binding.getQualifiedName();
      final PsiClass aClass = JavaPsiFacade.getInstance(getModule().getProject())
        .findClass(qualifiedName, GlobalSearchScope.allScope(getModule().getProject()));

      if (aClass != null) {
        return aClass;
      }
    }
    return null;
  }


  /**
   * A class bean must be instantiable: concrete, with a suitable constructor, and not a non-static
   * inner class.
   */
  private static boolean isAppropriateCandidate(PsiClass candidate) {
    return isConcreteClass(candidate) && hasAppropriateConstructor(candidate) && !isNonStaticInner(candidate);
  }


  public static boolean hasAnnotated(@Nullable PsiModifierListOwner candidate,
                                     PsiAnnotation[] bindings) {
    if (candidate == null) return false;

    if (isDefaultAnnotations(bindings)) {
      return hasImplicitDefaultAnnotation(candidate);
    }

    for (PsiAnnotation bindingAnnotation : bindings) {
      String qualifiedName = bindingAnnotation.getQualifiedName();
      // A binding whose name cannot be determined fails the whole match.
      if (qualifiedName == null) {
        return false;
      } else if (!qualifiedName.equals("javax.enterprise.inject.Any")) {
        PsiAnnotation candidateAnnotation = AnnotationUtil.findAnnotation(candidate, qualifiedName);
        if (candidateAnnotation == null) {
          return false;
        } else {
          // Only the attributes collected by getNonBindingAttributes are compared; a qualifier
          // with none matches on presence alone.
          for (Pair<String, PsiAnnotationMemberValue> pair: getNonBindingAttributes(bindingAnnotation)) {
            if(!hasAttributeValue(candidateAnnotation, pair.getFirst(), pair.getSecond())) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }


  /**
   * Returns true for an empty array, because the loop never runs.
   */
  private static boolean isDefaultAnnotations(PsiAnnotation[] bindings) {
    for (PsiAnnotation binding : bindings) {
      if (!IGNORED_BINDING_ANNOTATIONS.contains(binding.getQualifiedName())) {
        return false;
      }
    }
    return true;
  }

  @NotNull
  private static Set<Pair<String, PsiAnnotationMemberValue>> getNonBindingAttributes(PsiAnnotation annotation) {
    final Set<Pair<String, PsiAnnotationMemberValue>> pairs = new HashSet<>();
    PsiJavaCodeReferenceElement referenceElement = annotation.getNameReferenceElement();
    if (referenceElement != null) {
      PsiElement resolved = referenceElement.resolve();
      if (resolved != null) {
        for (PsiMethod psiMethod : ((PsiClass)resolved).getMethods()) {
          if (PsiUtil.isAnnotationMethod(psiMethod) &&
              !AnnotationUtil.isAnnotated(psiMethod, "javax.enterprise.inject.NonBinding", false) &&
              !AnnotationUtil.isAnnotated(psiMethod, "javax.enterprise.util.Nonbinding", false)
            ) {

            final String attributeName = psiMethod.getName();
            pairs.add(Pair.create(attributeName, annotation.findAttributeValue(attributeName)));
          }
        }
      }
    }
    return pairs;
  }

  /**
   * Reference values, such as enum constants, match when both sides resolve to the same element,
   * and a reference never matches a non-reference. Other values are compared as constant objects,
   * so 3 equals 3. If either side has no computable value, the result is false.
   */
  private static boolean hasAttributeValue(@NotNull PsiAnnotation candidateAnnotation,
                                           @Nullable String name, @Nullable PsiAnnotationMemberValue value) {
    PsiAnnotationMemberValue candidateValue = candidateAnnotation.findAttributeValue(name);
    if (value instanceof PsiReference) {
      if (candidateValue instanceof  PsiReference) {
        PsiElement element1 = ((PsiReference)value).resolve();
        PsiElement element2 = ((PsiReference)candidateValue).resolve();
        return element1 != null && element2 != null && element1.equals(element2);
      } else return false;
    }

    Object attrValue = JamCommonUtil.getObjectValue(value, Object.class);
    Object candidateAttrValue = JamCommonUtil.getObjectValue(candidateValue, Object.class);
    return (attrValue != null && candidateAttrValue != null && attrValue.equals(candidateAttrValue));
  }


  private static boolean hasImplicitDefaultAnnotation(PsiModifierListOwner candidate) {
    PsiAnnotation[] qualifierAnnotations = CdiCommonUtils.getQualifierAnnotations(candidate);
    for (PsiAnnotation binding : qualifierAnnotations) {
      final String qualifiedName = binding.getQualifiedName();
      if (!IGNORED_BINDING_ANNOTATIONS.contains(qualifiedName) && !"javax.inject.Named".equals(qualifiedName)) {
        return false;
      }
    }
    return true;
  }


  public Module getModule() {
    return myModule;
  }

  @NotNull
  public static CdiManager getService(@NotNull Module module) {
    synchronized (module) {
      return ModuleServiceManager.getService(module, CdiManager.class);
    }
  }

}

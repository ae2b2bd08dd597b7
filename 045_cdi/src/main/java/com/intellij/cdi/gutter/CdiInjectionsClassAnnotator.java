/*
 * Adds gutter navigation markers to Java classes that use CDI, in modules where CDI is installed.
 * All work starts from a class's name identifier. Each injection point declared in the same file
 * gets a bean icon that leads to the beans that can satisfy it. Injected parameters of one method
 * share a single marker on the method name. If the class itself can be injected, the class, its
 * producer methods and its producer fields get an inject icon that leads to matching injection
 * points in the module.
 */
package com.intellij.cdi.gutter;

import com.intellij.cdi.beans.AbstractCdiBeanDescriptor;
import com.intellij.cdi.beans.CdiBeanDescriptor;
import com.intellij.cdi.beans.InjectionPointDescriptor;
import com.intellij.cdi.manager.CdiManager;
import com.intellij.cdi.resources.CdiBundle;
import com.intellij.cdi.utils.CdiCommonUtils;
import com.intellij.cdi.utils.CdiInjectionUtils;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerInfo;
import com.intellij.codeInsight.daemon.RelatedItemLineMarkerProvider;
import com.intellij.codeInsight.navigation.NavigationGutterIconBuilder;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.PsiModifierListOwner;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.containers.hash.HashSet;

import icons.CdiCoreIcons;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered as a related-item provider, so its markers carry navigation targets as well as icons.
 */
public class CdiInjectionsClassAnnotator extends RelatedItemLineMarkerProvider {
  @Override
  public void collectNavigationMarkers(
    @NotNull List<PsiElement> elements, @NotNull Collection<? super RelatedItemLineMarkerInfo> result, boolean forNavigation) {
    // Only the first element's module is checked, so the whole batch is kept or dropped together.
    // An empty list yields no markers.
    PsiElement e = ContainerUtil.getFirstItem(elements);
    if (e == null || !CdiCommonUtils.isCdiInstalled(ModuleUtilCore.findModuleForPsiElement(e))) {
      return;
    }

    super.collectNavigationMarkers(elements, result, forNavigation);
  }

  @Override
  protected void collectNavigationMarkers(@NotNull PsiElement identifier, @NotNull Collection<? super RelatedItemLineMarkerInfo> result) {
    // Markers for the whole class, including those on its fields, parameters and producers, are
    // built only when the class name identifier is visited. This means each class is processed
    // once per pass rather than once per member.
    if (identifier instanceof PsiIdentifier) {
      PsiElement parent = identifier.getParent();
      if (parent instanceof PsiClass) {
        PsiFile file = parent.getContainingFile();
        Module module = ModuleUtilCore.findModuleForPsiElement(parent);
        if (module != null && CdiCommonUtils.isCdiInstalled(module)) {
          PsiClass psiClass = (PsiClass)parent;
          if (CdiCommonUtils.isClassContainsCdiAnnotations(psiClass, module)) {
            Set<InjectionPointDescriptor> injectionPoints = CdiInjectionUtils.getInjectionPoints(psiClass);
            MultiMap<PsiMethod, InjectionPointDescriptor> methodInjections = new MultiMap<PsiMethod, InjectionPointDescriptor>();
            for (InjectionPointDescriptor ip : injectionPoints) {
              PsiModifierListOwner owner = ip.getOwner();
              // Injection points can belong to other files. Those are skipped, so every marker
              // added here anchors on an element of the file being processed.
              if (file.equals(owner.getContainingFile())) {
                // A parameter with no enclosing method falls through to the single-point marker
                // below.
                if (owner instanceof PsiParameter) {
                  PsiMethod psiMethod = PsiTreeUtil.getParentOfType(owner, PsiMethod.class);
                  if (psiMethod != null) {
                    methodInjections.putValue(psiMethod, ip);
                    continue;
                  }
                }
                addInjectedGutterIcon(result, ip);
              }
            }

            for (Map.Entry<PsiMethod, Collection<InjectionPointDescriptor>> entry : methodInjections.entrySet()) {
              PsiMethod psiMethod = entry.getKey();
              Collection<InjectionPointDescriptor> descriptors = entry.getValue();
              // With one injected parameter, the marker sits on that parameter, anchored on its
              // @Inject or its name. With several, for example a constructor taking three injected
              // arguments, one combined marker goes on the method name.
              if (descriptors.size() == 1) {
                addInjectedGutterIcon(result, descriptors.iterator().next());
              }
              else {
                addInjectedGutterIcon(result, new SmartList<InjectionPointDescriptor>(descriptors), psiMethod);
              }
            }
          }

          if (CdiInjectionUtils.canBeInjected(psiClass, module)) {
            // Builds the class's own type so the module's injection points can be matched against
            // it, the same way producer return types and field types are matched below.
            final PsiClassType psiClassType = JavaPsiFacade.getInstance(module.getProject()).getElementFactory().createType(psiClass);
            addOutjectedGutter(result, module, psiClass, psiClassType);

            for (PsiMethod psiMethod : CdiCommonUtils.getProducerMethods((PsiClass)parent, false)) {
              addOutjectedGutter(result, module, psiMethod, psiMethod.getReturnType());
            }

            for (PsiField psiField : CdiCommonUtils.getProducerFields((PsiClass)parent, false)) {
              addOutjectedGutter(result, module, psiField, psiField.getType());
            }
          }
        }
      }
    }
  }

  private static void addOutjectedGutter(@NotNull Collection<? super RelatedItemLineMarkerInfo> result,
                                         @NotNull final Module module,
                                         @Nullable final PsiMember psiMember,
                                         @Nullable final PsiType psiType) {
    if (psiMember == null || psiType == null) {
      return;
    }

    // The inner call gathers every injection point in the module. The outer call keeps only those
    // whose type matches psiType.
    Set<InjectionPointDescriptor> outjectedPoints = CdiInjectionUtils.getInjectionPoints(psiType, CdiInjectionUtils.getInjectionPoints(module));
    if (outjectedPoints.size() > 0) {
      // keep only points annotated with the member's qualifiers
      Set<InjectionPointDescriptor> bindedOutjectedPoints = new HashSet<InjectionPointDescriptor>();
      PsiAnnotation[] bindingAnnotations = CdiCommonUtils.getQualifierAnnotations(psiMember);
      for (InjectionPointDescriptor point : outjectedPoints) {
        if (CdiManager.hasAnnotated(point.getOwner(), bindingAnnotations)) {
          bindedOutjectedPoints.add(point);
        }
      }

      // Called only when some type-matching points passed the qualifier filter, so the marker
      // always has targets.
      if (!bindedOutjectedPoints.isEmpty()) {
        addOutjectedGutterIcon(result, bindedOutjectedPoints, psiMember);
      }
    }
  }

  /**
   * Uses the declared type of the injection point, not the type of the bean, for the tooltip text.
   */
  private static void addInjectedGutterIcon(@NotNull Collection<? super RelatedItemLineMarkerInfo> result, @NotNull InjectionPointDescriptor ip) {
    addInjectedGutterIcon(result, CdiInjectionUtils.getInjectedBeans(ip), ip.getOwner(), ip.getType());
  }

  private static void addInjectedGutterIcon(final Collection<? super RelatedItemLineMarkerInfo> result, final Set<CdiBeanDescriptor> beanDescriptors, final PsiModifierListOwner owner, final PsiType psiType) {
    // A null or empty bean set adds no marker, so unresolved injection points show no icon.
    if (beanDescriptors != null && beanDescriptors.size() > 0) {
      addInjectedBeanGutterIcon(result, owner, psiType, getTargets(beanDescriptors));
    }
  }

  @NotNull
  private static NotNullLazyValue<Collection<? extends PsiElement>> getTargets(final Set<CdiBeanDescriptor> beanDescriptors) {
    return new NotNullLazyValue<Collection<? extends PsiElement>>() {
      @Override
      @NotNull
      protected Collection<PsiMember> compute() {
        return ContainerUtil.mapNotNull(beanDescriptors, new Function<CdiBeanDescriptor, PsiMember>() {
          @Override
          public PsiMember fun(CdiBeanDescriptor cdiBeandescriptor) {
            return cdiBeandescriptor instanceof AbstractCdiBeanDescriptor ? ((AbstractCdiBeanDescriptor)cdiBeandescriptor).getAnnotatedItem() : null;
          }
        });
      }
    };
  }

  private static void addInjectedGutterIcon(@NotNull Collection<? super RelatedItemLineMarkerInfo> result, @NotNull List<InjectionPointDescriptor> injectionPointDescriptors, @NotNull PsiMethod psiMethod) {
    Set<CdiBeanDescriptor> injectedBeans = ContainerUtil.newLinkedHashSet();
    // Parameters are walked in declaration order and collected into a linked set. Beans therefore
    // appear in parameter order, and a bean serving two parameters, say two Foo arguments both
    // resolving to bean X, is listed once.
    for (PsiParameter psiParameter : psiMethod.getParameterList().getParameters()) {
      for (InjectionPointDescriptor ip : injectionPointDescriptors) {
        if (psiParameter.equals(ip.getOwner())) {
          injectedBeans.addAll(CdiInjectionUtils.getInjectedBeans(ip));
        }
      }
    }

    // If no parameter resolves to any bean, no marker is added.
    if (injectedBeans.size() > 0) {
      NavigationGutterIconBuilder<PsiElement> builder = NavigationGutterIconBuilder.create(CdiCoreIcons.CdiBean)
        .setTargets(getTargets(injectedBeans))
        .setPopupTitle(CdiBundle.message("gutter.choose.bean"))
        .setTooltipText(CdiBundle.message("gutter.navigate.method.injections"));

      PsiIdentifier nameIdentifier = psiMethod.getNameIdentifier();
      // Falls back to the whole method element when it has no name identifier.
      result.add(builder.createLineMarkerInfo(nameIdentifier == null ? psiMethod : nameIdentifier));
    }
  }

  private static void addOutjectedGutterIcon(Collection<? super RelatedItemLineMarkerInfo> result, Set<InjectionPointDescriptor> ips, PsiMember member) {
    // Unlike the bean targets, these owners are collected eagerly, at marker creation.
    List<PsiModifierListOwner> members = ContainerUtil.map(ips, new Function<InjectionPointDescriptor, PsiModifierListOwner>() {
      @Override
      public PsiModifierListOwner fun(InjectionPointDescriptor injectionPointDescriptor) {
        return injectionPointDescriptor.getOwner();
      }
    });

    NavigationGutterIconBuilder<PsiElement> builder = NavigationGutterIconBuilder.create(CdiCoreIcons.Inject)
      .setTargets(members)
      .setPopupTitle(CdiBundle.message("gutter.choose.injected.point"))
      .setTooltipText(CdiBundle.message("gutter.navigate.to.injection.point"));

    // Anchors on the member's name identifier when it has one. Otherwise, or when that identifier
    // is null, it anchors on the member itself.
    PsiElement element = member instanceof PsiNameIdentifierOwner? ((PsiNameIdentifierOwner)member).getNameIdentifier(): member;
    result.add(builder.createLineMarkerInfo(element == null ? member : element));
  }

  private static void addInjectedBeanGutterIcon(
    Collection<? super RelatedItemLineMarkerInfo> result,
    PsiModifierListOwner psiIdentifier,
    PsiType type,
    NotNullLazyValue<Collection<? extends PsiElement>> targets
  ) {
    NavigationGutterIconBuilder<PsiElement> builder = NavigationGutterIconBuilder.create(CdiCoreIcons.CdiBean)
      .setTargets(targets)
      .setPopupTitle(CdiBundle.message("gutter.choose.bean"))
      .setTooltipText(CdiBundle.message("gutter.navigate.to", getBeanDescription(psiIdentifier, type)));

    // When no anchor element is found, the marker is silently dropped rather than attached to the
    // whole owner.
    PsiElement identifier = getIdentifingElement(psiIdentifier);
    if (identifier != null) {
      result.add(builder.createLineMarkerInfo(identifier));
    }
  }

  private static PsiElement getIdentifingElement(@NotNull PsiModifierListOwner psiIdentifier) {
    PsiModifierList modifierList = psiIdentifier.getModifierList();
    if (modifierList != null) {
      PsiAnnotation injectAnno = modifierList.findAnnotation("javax.inject.Inject");
      if (injectAnno != null) {
        return getIdentifier(injectAnno);
      }
    }

    if (psiIdentifier instanceof PsiNameIdentifierOwner) {
      return ((PsiNameIdentifierOwner)psiIdentifier).getNameIdentifier();
    }

    return null;
  }

  public static PsiElement getIdentifier(@NotNull PsiAnnotation annotation) {
    PsiJavaCodeReferenceElement identifier = annotation.getNameReferenceElement();
    // Returns the last name segment of the reference. For both @Inject and @javax.inject.Inject
    // this is the Inject token. It returns null if the annotation has no name reference.
    return identifier == null? null: identifier.getReferenceNameElement();
  }

  private static String getBeanDescription(@NotNull final PsiModifierListOwner owner, final PsiType type) {
    Collection<PsiClass> psiClasses = CdiCommonUtils.getQualifierClasses(owner);
    String[] names = ContainerUtil.map2Array(psiClasses, String.class, new Function<PsiClass, String>() {
      @Override
      public String fun(PsiClass psiClass) {
        return "@" + psiClass.getName();
      }
    });

    // With no qualifiers, the joined names are empty, so the text is a single space followed by
    // the type name.
    return StringUtil.join(names, " ") + " " + type.getPresentableText();
  }

  @Nullable
  @Override
  public String getName() {
    // Display name for this marker provider.
    return "Injection points";
  }

  @Override
  public String getId() {
    // Stable identifier for this marker provider, separate from the display name.
    return "CdiInjectionsClassAnnotator";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    // Same bean icon as the injection-point markers, used to represent the provider itself.
    return CdiCoreIcons.CdiBean;
  }

}

/*
 * Adds AspectJ inter-type declarations to Java classes as extra members of the IDE's code model.
 * getAugments and getAjAugments pass only classes, and only in projects that contain AspectJ
 * files, to getClassAugments. getClassAugments picks a path by class kind: addClassAugments
 * handles declarations that target the class itself, and addInterfaceAugments copies concrete
 * inter-type methods from an implemented interface onto the class. Both paths get their candidates
 * from getAllDeclarations, which looks them up in stub indexes by simple class name and keeps
 * those whose target resolves to the same class. Concrete methods taken over by another class are
 * wrapped so they report that class as their owner.
 */
package com.intellij.lang.aspectj.augment;

import com.intellij.lang.aspectj.AspectJFileType;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeClassIndex;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeFieldIndex;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeMethodIndex;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.light.LightMethod;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjPsiAugmentProvider extends PsiAugmentProvider {

  @NotNull
  @Override
  public <Psi extends PsiElement> List<Psi> getAugments(@NotNull PsiElement element, @NotNull Class<Psi> type) {
    return getAjAugments(element, type);
  }

  /**
   * Finds AspectJ-specific augmenting members for the class passed
   *
   *
   * @param element Class to find augmeters for
   * @param type    Type of member to find
   * @return Found augmenters
   */
  @NotNull
  public static <Psi extends PsiElement> List<Psi> getAjAugments(@NotNull PsiElement element, @NotNull Class<Psi> type) {
    // Non-class elements and projects without AspectJ files get an empty list, so no index lookup
    // happens.
    if (!(element instanceof PsiClass) || !hasAspectJ(element.getProject())) return Collections.emptyList();

    return getClassAugments((PsiClass)element, type);
  }

  /**
   * Checks if the project has AspectJ sources.
   *
   * @param project Project to check
   * @return is there any AspectJ source in project
   */
  private static boolean hasAspectJ(@NotNull final Project project) {
    // The answer is cached on the project and dropped whenever the global PSI modification count
    // changes, so adding or removing an AspectJ file is seen after the next change.
    return CachedValuesManager.getManager(project).getCachedValue(project, () -> {
      final boolean value = FileTypeIndex.containsFileOfType(AspectJFileType.INSTANCE, ProjectScope.getProjectScope(project));
      return CachedValueProvider.Result.create(value, PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * Finds all augmenters for given class. Do nothing for enums.
   *
   * @param aClass Class find augments for
   * @param type   Type of augments to find
   * @return Found augments
   */
  @NotNull
  private static <Psi extends PsiElement> List<Psi> getClassAugments(@NotNull PsiClass aClass, @NotNull Class<Psi> type) {
    List<Psi> augments = ContainerUtil.newArrayList();
    // Enums get no augments at all, neither their own nor from interfaces.
    if (aClass.isEnum()) return augments;

    // Anonymous classes are skipped here because they have no name, so the name-keyed index lookup
    // could find nothing for them.
    if (!(aClass instanceof PsiAnonymousClass)) {
      addClassAugments(augments, aClass, type);
    }

    // An anonymous class can still inherit concrete inter-type methods when its base type is an
    // interface, so that type is resolved under a read action.
    if (aClass instanceof PsiAnonymousClass) {
      // is anonymous class that implements interface
      final PsiClass baseClass = ApplicationManager.getApplication().runReadAction(
              (NullableComputable<PsiClass>)() -> (PsiClass)((PsiAnonymousClass)aClass).getBaseClassType().resolve()
      );
      if (baseClass != null && baseClass.isInterface()) {
        addInterfaceAugments(augments, baseClass, aClass, type);
      }
    }
    else {
      // A named class gets the concrete inter-type methods of each interface in its own interface
      // list; an interface gets its inherited ones through the block inside addClassAugments
      // instead.
      if (!aClass.isInterface()) {
        for (PsiClass anInterface : ReadAction.compute(() -> aClass.getInterfaces())) {
          addInterfaceAugments(augments, anInterface, aClass, type);
        }
      }
    }

    return augments;
  }

  /**
   * Finds and adds augmenters for given class
   *
   * @param augments Collection to add found augmenters to
   * @param aClass   Class to find augmenters for
   * @param type     Type of augmenters to find
   */
  private static <Psi extends PsiElement> void addClassAugments(@NotNull Collection<Psi> augments,
                                                                        @NotNull PsiClass aClass,
                                                                        @NotNull Class<Psi> type) {
    // Null means no lookup was possible, for example an unnamed class, dumb mode or an unsupported
    // member type.
    Collection<PsiInterTypeDeclaration> declarations = getAllDeclarations(aClass, type);
    if (declarations == null) return;

    final boolean isInterface = aClass.isInterface();
    for (PsiInterTypeDeclaration declaration : declarations) {
      // Concrete methods skipped here may still be added as wrapped methods by the block below.
      if (isInterface && !isAbstractMethod(declaration) && type != PsiField.class) continue; //for interfaces only list fields and abstract methods
      @SuppressWarnings("unchecked") Psi psi = (Psi)declaration;
      augments.add(psi);
    }
    // A concrete inter-type method on an interface is added as a wrapper owned by the interface,
    // unless the same signature is already among the collected augments, among the interface's own
    // methods, or in a super-interface searched deeply.
    if (isInterface && type == PsiMethod.class) {
      List<PsiMethod> ownMethods = null;
      nextMethod:
      for (PsiInterTypeDeclaration declaration : declarations) {
        if (isAbstractMethod(declaration)) continue;
        PsiMethod candidate = ((PsiMethod)declaration);
        // Signatures use the empty substitutor, so type parameters are compared as declared and
        // not as instantiated.
        MethodSignature candidateSignature = candidate.getSignature(PsiSubstitutor.EMPTY);
        for (Psi augment : augments) {
          if (candidateSignature.equals(((PsiMethod)augment).getSignature(PsiSubstitutor.EMPTY))) continue nextMethod;
        }
        if (ownMethods == null) {
          // The class's own methods are read only once, and only when some candidate gets this
          // far.
          ownMethods = PsiTreeUtil.getChildrenOfTypeAsList(aClass, PsiMethod.class);
        }
        for (PsiMethod ownMethod : ownMethods) {
          if (candidateSignature.equals(ownMethod.getSignature(PsiSubstitutor.EMPTY))) continue nextMethod;
        }
        for (PsiClass parent : aClass.getInterfaces()) {
          // Searching a super-interface can ask for this class's augments again;
          // doPreventingRecursion cuts that loop by returning null, and the candidate is then
          // treated as not found.
          PsiMethod same = RecursionManager.doPreventingRecursion(aClass, true,
                  (NullableComputable<PsiMethod>)() -> parent.findMethodBySignature((PsiMethod)declaration, true));
          if (same != null) continue nextMethod;
        }
        @SuppressWarnings("unchecked") Psi psi = (Psi)new LightInterTypeMethod((PsiInterTypeMethod)declaration, aClass);
        augments.add(psi);
      }
    }
    // Adds a synthetic no-arg constructor. For example, if the only inter-type constructor on Foo
    // takes an int and Foo declares no constructor itself, the result gains public Foo() {}.
    if (type == PsiMethod.class) {
      boolean shouldAddCtor = false;
      for (PsiInterTypeDeclaration declaration : declarations) {
        if (!(declaration instanceof PsiMethod)) continue;
        final PsiMethod inter = (PsiMethod)declaration;
        if (!inter.isConstructor()) continue;
        shouldAddCtor = true;
        // An inter-type no-arg constructor already supplies that constructor, so the search stops
        // and nothing is added.
        if (inter.getParameterList().getParametersCount() == 0) {
          shouldAddCtor = false;
          break;
        }
      }
      if (shouldAddCtor) {
        final List<PsiMethod> ownMethods = PsiTreeUtil.getChildrenOfTypeAsList(aClass, PsiMethod.class);
        // Any constructor written in the class itself also cancels the synthetic one.
        shouldAddCtor = !ContainerUtil.exists(ownMethods, ownMethod -> ownMethod.isConstructor());
        if (shouldAddCtor) {
          PsiElementFactory factory = JavaPsiFacade.getInstance(aClass.getProject()).getElementFactory();
          // The text is parsed with the class as context, so the constructor name matches the
          // class's simple name.
          PsiMethod method = factory.createMethodFromText("public " + aClass.getName() + "() {}", aClass);
          //noinspection unchecked
          augments.add((Psi)new LightMethod(aClass.getManager(), method, aClass) {
            @NotNull
            @Override
            public PsiElement getNavigationElement() {
              // The synthetic constructor has no source of its own, so navigating to it goes to
              // the class.
              return aClass.getNavigationElement();

            }
          });
        }
      }
    }
  }

  /**
   * Finds and adds augmenters for given interface
   *
   * @param augments   Collection to add found augmenters to
   * @param anInterface Interface to find augmenters for
   * @param aClass     Class that implements given interface
   * @param type       Type of augmenters to find
   */
  private static <Psi extends PsiElement> void addInterfaceAugments(@NotNull Collection<Psi> augments,
                                                                            @NotNull PsiClass anInterface,
                                                                            @NotNull PsiClass aClass,
                                                                            @NotNull Class<Psi> type) {
    Collection<PsiInterTypeDeclaration> declarations = getAllDeclarations(anInterface, type);
    if (declarations == null) return;

    List<PsiMethod> ownMethods = null;
    nextMethod:
    for (PsiInterTypeDeclaration declaration : declarations) {
      // Only concrete methods are taken over; abstract ones stay for the implementing class to
      // define, and fields are skipped for every member type.
      if (type != PsiMethod.class || isAbstractMethod(declaration)) continue;
      PsiMethod candidate = ((PsiMethod)declaration);
      MethodSignature candidateSignature = candidate.getSignature(PsiSubstitutor.EMPTY);
      if (ownMethods == null) {
        ownMethods = PsiTreeUtil.getChildrenOfTypeAsList(aClass, PsiMethod.class);
      }
      // A method the class declares with the same signature overrides the inter-type one, so the
      // wrapper is not added.
      for (PsiMethod ownMethod : ownMethods) {
        if (candidateSignature.equals(ownMethod.getSignature(PsiSubstitutor.EMPTY))) continue nextMethod;
      }
      // The wrapper makes the interface's method appear as a member of the implementing class.
      @SuppressWarnings("unchecked") Psi psi = (Psi)new LightInterTypeMethod((PsiInterTypeMethod)declaration, aClass);
      augments.add(psi);
    }
  }

  /**
   * Finds all inter-type delcarations for given class that match a type required.
   *
   * @param aClass Class to find delcarations for
   * @param type   Type of delcarations to find
   * @return Found declarations
   */
  @Nullable
  private static Collection<PsiInterTypeDeclaration> getAllDeclarations(@NotNull final PsiClass aClass, @NotNull Class<?> type) {
    // Anonymous classes have a null name, so nothing is looked up for them.
    final String className = ReadAction.compute(() -> aClass.getName());
    if (className == null) return null;

    Project project = aClass.getProject();
    // Indexes can't be queried during indexing (dumb mode), so the caller gets null and adds
    // nothing.
    if (DumbService.getInstance(project).isDumb()) return null;
    GlobalSearchScope scope = ProjectScope.getProjectScope(project);
    // Stays null for any member type other than field, method or class, and when the index throws
    // IndexNotReadyException.
    Collection<? extends PsiInterTypeDeclaration> rawResults = null;
    try {
      if (type == PsiField.class) {
        // Each index is keyed by the target's simple name, so classes named Foo in different
        // packages share raw results; the filter below separates them.
        rawResults = AspectJInterTypeFieldIndex.getInstance().get(className, project, scope);
      }
      else if (type == PsiMethod.class) {
        rawResults = AspectJInterTypeMethodIndex.getInstance().get(className, project, scope);
      }
      else if (type == PsiClass.class) {
        rawResults = AspectJInterTypeClassIndex.getInstance().get(className, project, scope);
      }
    }
    catch (IndexNotReadyException ignored) {
    }

    if (rawResults == null) return null;

    //filter out inter-type declarations with other target class
    Collection<PsiInterTypeDeclaration> filteredResults = ContainerUtil.newLinkedList();
    for (PsiInterTypeDeclaration declaration : rawResults) {
      // Keeps only declarations whose target reference resolves to this exact class.
      if (aClass.isEquivalentTo(declaration.getInterTypeReference().getReferencedClass())) {
        filteredResults.add(declaration);
      }
    }
    return filteredResults;
  }

  /**
   * Only an explicit abstract modifier counts; declarations that are not methods, such as fields,
   * return false.
   */
  private static boolean isAbstractMethod(@Nullable PsiInterTypeDeclaration member) {
    if (!(member instanceof PsiMethod)) return false;
    return ((PsiMethod)member).getModifierList().hasExplicitModifier("abstract");
  }
}

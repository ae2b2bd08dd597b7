/*
 * Supplies extra members to Java classes from AspectJ inter-type declarations, so that fields,
 * methods and nested classes added by aspects resolve on the target. getClassAugments collects
 * declarations aimed at the class itself and, for non-interface or anonymous classes, those aimed
 * at their directly implemented interfaces. Declarations are fetched from stub indexes keyed by
 * simple class name, then narrowed to those whose target resolves to the same class; when indexes
 * are unavailable nothing is added. Non-abstract interface methods are wrapped as
 * LightInterTypeMethod bound to the class, and a no-argument constructor is synthesized when only
 * parameterized inter-type constructors exist.
 */
package com.intellij.lang.aspectj.augment;

import com.intellij.lang.aspectj.index.stub.AspectJInterTypeClassIndex;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeFieldIndex;
import com.intellij.lang.aspectj.index.stub.AspectJInterTypeMethodIndex;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.lang.aspectj.psi.PsiInterTypeMethod;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementFactory;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiSubstitutor;
import com.intellij.psi.augment.PsiAugmentProvider;
import com.intellij.psi.impl.light.LightMethod;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.util.MethodSignature;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides fake members of class according to AspectJ relations
 */
public class AjPsiAugmentProvider extends PsiAugmentProvider {
	@NotNull
	public <Psi extends PsiElement> List<Psi> getAugments(@NotNull final PsiElement element, @NotNull final Class<Psi> type) {
		return getAjAugments(element, type);
	}

    /**
     * Static entry point usable without a provider instance; a non-class element or an invalid
     * class yields an empty immutable list.
     */
    @NotNull
    public static <Psi extends PsiElement> List<Psi> getAjAugments(@NotNull final PsiElement element, @NotNull final Class<Psi> type) {
        if ((element instanceof PsiClass) && element.isValid()) {
            return getClassAugments((PsiClass) element, type);
        } else {
            return Collections.emptyList();
        }
    }
    
    @NotNull
	private static <Psi extends PsiElement> List<Psi> getClassAugments(@NotNull final PsiClass aClass, @NotNull final Class<Psi> type) {
		final List<Psi> augments = ContainerUtil.newArrayList();

		// Enums get no inter-type members at all, not even those declared on their interfaces.
		if (aClass.isEnum()) {
			return augments;
		}

		// Anonymous classes have no name to look up in the indexes, so only their base interface
		// can contribute.
		if (!(aClass instanceof PsiAnonymousClass)) {
			addClassAugments(augments, aClass, type);
		}

		if (aClass instanceof PsiAnonymousClass) {
			// Resolving the base type reads PSI and so runs in a read action; a base that is a
			// class rather than an interface contributes nothing.
			final PsiClass baseClass = ApplicationManager.getApplication().runReadAction(
					new NullableComputable<PsiClass>() {
						public PsiClass compute() {
							return ((PsiAnonymousClass) aClass).getBaseClassType().resolve();
						}
					}
			);

			if (baseClass != null && baseClass.isInterface()) {
				addInterfaceAugments(augments, baseClass, aClass, type);
			}
		} else if (!aClass.isInterface()) {
			final PsiClass[] interfaces = ApplicationManager.getApplication().runReadAction(new Computable<PsiClass[]>() {
				public PsiClass[] compute() {
					return aClass.getInterfaces();
				}
			});

			for (PsiClass anInterface : interfaces) {
				addInterfaceAugments(augments, anInterface, aClass, type);
			}
		}

		return augments;
	}

    /**
     * Adds declarations that target aClass itself. For an interface target, fields and abstract
     * methods are taken directly, while inter-type classes and non-abstract methods are skipped;
     * the non-abstract methods are then re-added as light methods unless their signature is
     * already present.
     */
    private static <Psi extends PsiElement> void addClassAugments(@NotNull final Collection<Psi> augments, @NotNull final PsiClass aClass, @NotNull final Class<Psi> type) {
        final Collection<PsiInterTypeDeclaration> declarations = getAllDeclarations(aClass, type);

        if (declarations == null) { // index is not ready
            return;
        }

        final boolean isInterface = aClass.isInterface();
        for (final PsiInterTypeDeclaration declaration : declarations) {
            if (isInterface && !isAbstractMethod(declaration) && (type != PsiField.class)) {
                continue;
            }

            augments.add((Psi) declaration);
        }

        // for interface find non-abstract methods that are not redeclared in a class

        if (isInterface && (type == PsiMethod.class)) {
            // Filled lazily, because the class's own methods are needed only once a candidate
            // survives the check against augments.
            List<PsiMethod> ownMethods = null;

            next: for (final PsiInterTypeDeclaration declaration : declarations) {
                if (isAbstractMethod(declaration)) {
                    continue;
                }

                // An empty substitutor is used, so type parameters are compared exactly as
                // written.
                final MethodSignature candidateSignature = ((PsiMethod) declaration).getSignature(PsiSubstitutor.EMPTY);

                // method can be redeclared by a not augmented one

                for (Psi augment : augments) {
                    // Augments holds the accepted abstract methods plus light methods added
                    // earlier in this loop, so a second non-abstract declaration with the same
                    // signature is dropped.
                    if (candidateSignature.equals(((PsiMethod) augment).getSignature(PsiSubstitutor.EMPTY))) {
                        continue next;
                    }
                }

                // or by an existing one

                if (ownMethods == null) {
                    ownMethods = PsiTreeUtil.getChildrenOfTypeAsList(aClass, PsiMethod.class);
                }

                for (PsiMethod ownMethod : ownMethods) {
                    if (candidateSignature.equals(ownMethod.getSignature(PsiSubstitutor.EMPTY))) {
                        continue next;
                    }
                }

                // or some interface's method

                for (final PsiClass parent : aClass.getInterfaces()) {
                    // Searching superinterfaces can re-enter augmentation of aClass; on re-entry
                    // the guard returns null, which counts here as no match.
                    final PsiMethod same = RecursionManager.doPreventingRecursion(aClass, true, new NullableComputable<PsiMethod>() {
                        @Nullable
                        @Override
                        public PsiMethod compute() {
                            return parent.findMethodBySignature((PsiMethod) declaration, true);
                        }
                    });

                    if (same != null) {
                        continue next;
                    }
                }

                // The surviving method is exposed on the interface as a light method bound to
                // aClass.
                augments.add((Psi) new LightInterTypeMethod((PsiInterTypeMethod) declaration, aClass));
            }
        }

        // add default constructor if needed

        if (type == PsiMethod.class) {
            // Example: inter-type constructors Foo(int) and Foo(String) set the flag, but a
            // zero-argument inter-type constructor clears it and ends the scan, since that one
            // already supplies the no-argument form.
            boolean shouldAddCtor = false;

            for (final PsiInterTypeDeclaration declaration : declarations) {
                if (!(declaration instanceof PsiMethod)) {
                    continue;
                }

                final PsiMethod method = (PsiMethod) declaration;

                if (!method.isConstructor()) {
                    continue;
                }

                shouldAddCtor = true;

                if (method.getParameterList().getParametersCount() == 0) {
                    shouldAddCtor = false;
                    break;
                }
            }

            if (shouldAddCtor) {
                // The synthetic constructor is added only when the class declares no constructor
                // of its own.
                final List<PsiMethod> ownMethods = PsiTreeUtil.getChildrenOfTypeAsList(aClass, PsiMethod.class);
                shouldAddCtor = !ContainerUtil.exists(ownMethods, new Condition<PsiMethod>() {
                    @Override
                    public boolean value(PsiMethod method) {
                        return method.isConstructor();
                    }
                });

                if (shouldAddCtor) {
                    final PsiElementFactory factory = JavaPsiFacade.getInstance(aClass.getProject()).getElementFactory();
                    // Built from the text public Name() {} with aClass as context, and navigating
                    // to it is redirected to the class itself.
                    final PsiMethod method = factory.createMethodFromText("public " + aClass.getName() + "() {}", aClass);
                    augments.add((Psi) new LightMethod(aClass.getManager(), method, aClass) {
                        @NotNull
                        @Override
                        public PsiElement getNavigationElement() {
                            return aClass.getNavigationElement();
                        }
                    });
                }
            }
        }
    }

    /**
     * Adds methods declared onto an interface that aClass implements. Only non-abstract methods
     * qualify, because fields and abstract methods are added to the interface itself, and a method
     * with the same signature written in aClass suppresses the light copy.
     */
    private static <Psi extends PsiElement> void addInterfaceAugments(@NotNull final Collection<Psi> augments, @NotNull final PsiClass anInterface, @NotNull final PsiClass aClass, @NotNull final Class<Psi> type) {
        final Collection<PsiInterTypeDeclaration> declarations = getAllDeclarations(anInterface, type);

        if (declarations == null) { // index is not ready
            return;
        }

        List<PsiMethod> ownMethods = null;

        // For field or class requests this loop adds nothing.
        next: for (final PsiInterTypeDeclaration declaration : declarations) {
            // do NOT add abstract methods & fields to interfaces

            if ((type == PsiMethod.class) && !isAbstractMethod(declaration)) {
                final MethodSignature candidateSignature = ((PsiMethod) declaration).getSignature(PsiSubstitutor.EMPTY);

                // method can be redeclared by a class

                if (ownMethods == null) {
                    ownMethods = PsiTreeUtil.getChildrenOfTypeAsList(aClass, PsiMethod.class);
                }

                for (PsiMethod ownMethod : ownMethods) {
                    if (candidateSignature.equals(ownMethod.getSignature(PsiSubstitutor.EMPTY))) {
                        continue next;
                    }
                }

                augments.add((Psi) new LightInterTypeMethod((PsiInterTypeMethod) declaration, aClass));
            }
        }
    }

    /**
     * Returns declarations of the requested kind that target aClass. It returns null when the
     * class has no name, the project is indexing, the index is not ready, or the type is not a
     * field, method or class. An empty collection means the indexes were read and nothing matched.
     */
    @Nullable
	private static Collection<PsiInterTypeDeclaration> getAllDeclarations(@NotNull final PsiClass aClass, @NotNull final Class<?> type) {
        // Reading the name touches PSI, so it runs inside a read action.
        final String className = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
            public String compute() {
                return aClass.getName();
            }
        });

        if (className == null) {
            return null;
        }

		final Project project = aClass.getProject();

		if (DumbService.getInstance(project).isDumb()) {
			return null;
		}

		// Only project content is searched, so inter-type declarations in libraries are not found.
		final GlobalSearchScope scope = ProjectScope.getProjectScope(project);
		Collection<? extends PsiInterTypeDeclaration> rawResults = null;

        try {
			if (type == PsiField.class) {
				rawResults = AspectJInterTypeFieldIndex.getInstance().get(className, project, scope);
			} else if (type == PsiMethod.class) {
				rawResults = AspectJInterTypeMethodIndex.getInstance().get(className, project, scope);
			} else if (type == PsiClass.class) {
                rawResults = AspectJInterTypeClassIndex.getInstance().get(className, project, scope);
            }
        } catch (final IndexNotReadyException ignore) {
			// do nothing
        }

		if (rawResults == null) {
			return null;
		}
		
		// Index keys are simple names; e.g. a declaration aimed at a.Foo is also returned when
		// augmenting b.Foo, and it is dropped here because its target does not resolve to b.Foo.
		final Collection<PsiInterTypeDeclaration> filteredResults = ContainerUtil.newLinkedList();

		for (PsiInterTypeDeclaration declaration : rawResults) {
			if (aClass.isEquivalentTo(declaration.getInterTypeReference().getReferencedClass())) {
				filteredResults.add(declaration);
			}
		}

        return filteredResults;
    }

    /**
     * Only a written abstract keyword counts; a method without that keyword is treated as
     * non-abstract even if it has no body.
     */
    private static boolean isAbstractMethod(@Nullable PsiInterTypeDeclaration member) {
        return (member instanceof PsiMethod) && ((PsiMethod) member).getModifierList().hasExplicitModifier(PsiModifier.ABSTRACT);
    }
}

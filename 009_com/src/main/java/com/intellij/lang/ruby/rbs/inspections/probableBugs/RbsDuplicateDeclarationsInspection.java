/*
 * Reports RBS declarations that clash with other declarations under the same name or fully
 * qualified name across the RBS collection scope. The clashes covered are repeated globals, type
 * aliases, constants, interfaces and non-overloaded methods; a module and a class sharing an FQN;
 * reopened classes naming different superclasses; interface methods brought in twice by includes;
 * and the same interface included more than once. MyVisitor handles each PSI kind in its own visit
 * method, asks the stub indexes for other declarations with the same key, and registers a problem
 * on the visited element with a highlight range relative to that element. Every problem except a
 * repeated include carries a deletion fix and a navigation fix. The navigation fixes keep pointers
 * or query the indexes again when applied, then open a popup in the selected editor, so none of
 * them runs in batch mode or inside a write action.
 */
package com.intellij.lang.ruby.rbs.inspections.probableBugs;

import com.intellij.DynamicBundle;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsClassSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsInterfaceSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsModuleSymbol;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.lang.ruby.rbs.model.psi.RbsSearchScope;
import com.intellij.lang.ruby.rbs.psi.RbsClassDecl;
import com.intellij.lang.ruby.rbs.psi.RbsClassName;
import com.intellij.lang.ruby.rbs.psi.RbsClassNameElement;
import com.intellij.lang.ruby.rbs.psi.RbsConstDecl;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsGlobalDecl;
import com.intellij.lang.ruby.rbs.psi.RbsIncludeMember;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDecl;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsModuleDecl;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsQualifiedNameElement;
import com.intellij.lang.ruby.rbs.psi.RbsSuperClass;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDecl;
import com.intellij.lang.ruby.rbs.psi.impl.RbsMethodMemberImpl;
import com.intellij.lang.ruby.rbs.psi.index.RbsClassDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsConstantDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsContainerStatementParentFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsGlobalVariableDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsInterfaceDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsMethodDeclarationNameIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsTypeDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsClassDeclarationMixin;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.model.Symbol;
import com.intellij.model.psi.PsiSymbolReference;
import com.intellij.navigation.EmptyNavigatable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PsiNavigateUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTargetPopup;
import org.jetbrains.plugins.ruby.model.navigation.TargetLocation;
import org.jetbrains.plugins.ruby.model.navigation.TargetPresentationUtil;
import org.jetbrains.plugins.ruby.util.StreamUtil;

/**
 * Local inspection whose only work is handing the platform a MyVisitor; all checks and fixes live
 * in the nested classes.
 */
public class RbsDuplicateDeclarationsInspection extends LocalInspectionTool {
    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The same visitor is built whether or not the run is on the fly, and the project comes
        // from the holder so index lookups and problem registration share one context.
        return new MyVisitor(holder.getProject(), holder);
    }

    /**
     * Stateless apart from its three final fields, so one instance can visit any number of
     * elements in the inspected file; each visit method performs its own index queries and
     * registers problems directly.
     */
    private static class MyVisitor extends RbsPsiVisitor {
        private final Project myProject;
        /**
         * Collection scope computed once per visitor and reused by every index query and resolve
         * in the visit methods, so all checks see the same set of RBS files.
         */
        private final SearchScope mySearchScope;
        /**
         * Sink for every problem found; nothing is collected or deferred between visits.
         */
        private final ProblemsHolder myProblemsHolder;

        protected MyVisitor(@NotNull Project project,
                               @NotNull ProblemsHolder problemsHolder) {
            myProject = project;
            mySearchScope = RbsSearchScope.collectionScope(project);
            myProblemsHolder = problemsHolder;
        }

        @Override
        public void visitGlobalDecl(@NotNull RbsGlobalDecl globalDecl) {
            // The global variable index is keyed by plain name, so an unnamed global has nothing
            // to look up and is skipped.
            String name = globalDecl.getName();
            if (name == null) {
                return;
            }

            // Becomes true once a declaration other than the visited one turns up; it is written
            // only by the processor below, on the calling thread.
            AtomicBoolean hasProblem = new AtomicBoolean();
            RbsGlobalVariableDeclarationNameIndex.getInstance().processElements(myProject, mySearchScope, name,
                    declaration -> {
                        ProgressManager.checkCanceled();
                        // While the flag is false the compare-and-set always succeeds, storing
                        // whether this entry is foreign; the processor then returns true
                        // (continue) for the visited element itself and false (stop) at the first
                        // foreign one. Example: the index yields [self, other] → self stores false
                        // and continues, other stores true and stops, so one problem is reported.
                        // If only self is found, the flag stays false.
                        return hasProblem.compareAndSet(false, !declaration.equals(globalDecl)) && !hasProblem.get();
                    });

            // The highlight is the symbol's declared range inside the element rather than the
            // whole declaration; requireNonNull makes a missing symbol declaration fail loudly
            // instead of registering a bad range.
            if (hasProblem.get()) {
                myProblemsHolder.registerProblem(
                        globalDecl,
                        Objects.requireNonNull(globalDecl.getSymbolDeclaration()).getRangeInDeclaringElement(),
                        RbsBundle.message("rbs.inspection.duplicate.global.variable"),
                        new MyRemoveDeclarationQuickFix() {
                            @Override
                            public @NotNull String getName() {
                                return RbsBundle.message("rbs.inspection.duplicate.remove.global.variable.quickfix.name");
                            }
                        },
                        new MyNavigateToDuplicateQuickFix(Objects.requireNonNull(globalDecl.getSymbol()))
                );
            }
        }

        @Override
        public void visitTypeDecl(@NotNull RbsTypeDecl typeDecl) {
            AtomicBoolean hasProblem = new AtomicBoolean();
            // Keyed by fully qualified name, so aliases with the same short name in different
            // namespaces are not counted as duplicates.
            RbsTypeDeclarationFqnIndex.getInstance().processElements(myProject, mySearchScope, typeDecl.getFqn(),
                    declaration -> {
                        ProgressManager.checkCanceled();
                        // Same stop-at-first-foreign-declaration scan as for globals.
                        return hasProblem.compareAndSet(false, !declaration.equals(typeDecl)) && !hasProblem.get();
                    });

            if (hasProblem.get()) {
                myProblemsHolder.registerProblem(
                        typeDecl,
                        Objects.requireNonNull(typeDecl.getSymbolDeclaration()).getRangeInDeclaringElement(),
                        RbsBundle.message("rbs.inspection.duplicate.type.alias"),
                        new MyRemoveDeclarationQuickFix() {
                            @Override
                            public @NotNull String getName() {
                                return RbsBundle.message("rbs.inspection.duplicate.remove.type.alias.quickfix.name");
                            }
                        },
                        new MyNavigateToDuplicateQuickFix(Objects.requireNonNull(typeDecl.getSymbol()))
                );
            }
        }

        @Override
        public void visitConstDecl(@NotNull RbsConstDecl constDecl) {
            AtomicBoolean hasProblem = new AtomicBoolean();
            // Constants use the same FQN-keyed scan and reporting shape as type aliases.
            RbsConstantDeclarationFqnIndex.getInstance().processElements(myProject, mySearchScope, constDecl.getFqn(),
                    declaration -> {
                        ProgressManager.checkCanceled();
                        return hasProblem.compareAndSet(false, !declaration.equals(constDecl)) && !hasProblem.get();
                    });

            if (hasProblem.get()) {
                myProblemsHolder.registerProblem(
                        constDecl,
                        Objects.requireNonNull(constDecl.getSymbolDeclaration()).getRangeInDeclaringElement(),
                        RbsBundle.message("rbs.inspection.duplicate.constant"),
                        new MyRemoveDeclarationQuickFix() {
                            @Override
                            public @NotNull String getName() {
                                return RbsBundle.message("rbs.inspection.duplicate.remove.constant.quickfix.name");
                            }
                        },
                        new MyNavigateToDuplicateQuickFix(Objects.requireNonNull(constDecl.getSymbol()))
                );
            }
        }

        @Override
        public void visitModuleDecl(@NotNull RbsModuleDecl moduleDecl) {
            // Without a name identifier there is nothing to clash on, so only the module/class
            // conflict check is skipped; the include checks below still run.
            if (moduleDecl.getNameIdentifier() != null) {
                findDuplicateModuleOrClass(moduleDecl);
            }
            
            // Both include checks receive only the include members listed directly in this
            // declaration body.
            findDuplicateInterfaceMethods(moduleDecl, moduleDecl.getIncludeMemberList());
            findDuplicateInterfaceInclusions(moduleDecl, moduleDecl.getIncludeMemberList());
        }

        @Override
        public void visitClassDecl(@NotNull RbsClassDecl classDecl) {
            // Classes get the same name-guarded module/class check as modules.
            if (classDecl.getNameIdentifier() != null) {
                findDuplicateModuleOrClass(classDecl);
            }
            // The superclass conflict check runs even without a name identifier; it returns on its
            // own when the class symbol or its FQN is unusable.
            findDuplicatesWithDifferentSuperclass(classDecl);

            findDuplicateInterfaceMethods(classDecl, classDecl.getIncludeMemberList());
            findDuplicateInterfaceInclusions(classDecl, classDecl.getIncludeMemberList());
        }

        @Override
        public void visitInterfaceDecl(@NotNull RbsInterfaceDecl interfaceDecl) {
            AtomicBoolean hasProblem = new AtomicBoolean();
            // Interfaces are found by FQN in their own index, using the same first-foreign-hit
            // scan as globals.
            RbsInterfaceDeclarationFqnIndex.getInstance().processElements(myProject, mySearchScope, interfaceDecl.getFqn(),
                    declaration -> {
                        ProgressManager.checkCanceled();
                        return hasProblem.compareAndSet(false, !declaration.equals(interfaceDecl)) && !hasProblem.get();
                    });

            if (hasProblem.get()) {
                myProblemsHolder.registerProblem(
                        Objects.requireNonNull(interfaceDecl),
                        Objects.requireNonNull(interfaceDecl.getSymbolDeclaration()).getRangeInDeclaringElement(),
                        RbsBundle.message("rbs.inspection.duplicate.interface"),
                        new MyRemoveDeclarationQuickFix() {
                            @Override
                            public @NotNull String getName() {
                                return RbsBundle.message("rbs.inspection.duplicate.remove.interface.quickfix.name");
                            }
                        },
                        new MyNavigateToDuplicateQuickFix(Objects.requireNonNull(interfaceDecl.getSymbol()))
                );
            }
        }

        @Override
        public void visitMethodMember(@NotNull RbsMethodMember methodMember) {
            // Overloaded definitions and members that are not RbsMethodMemberImpl are never
            // reported; the cast below needs the implementation class to obtain the container FQN.
            String name = methodMember.getName();
            if (name == null || !(methodMember instanceof RbsMethodMemberImpl)
                    || methodMember.isOverloaded()) {
                return;
            }

            Fqn containerFqn = ((RbsMethodMemberImpl) methodMember).getContainerFqn();
            // Identity comparison with the INVALID sentinel; a method whose container cannot be
            // named cannot be looked up, so it is skipped.
            if (containerFqn == Fqn.INVALID) {
                return;
            }

            // Each declaration type of the member is checked on its own, so one member can receive
            // one problem per type that has duplicates.
            for (RbsDeclarationType declarationType : methodMember.getDeclarationTypes()) {
                // Lookup keyed by a single declaration type, the container FQN and the method
                // name; entries that are not RbsMethodMember are dropped by the select step.
                List<RbsMethodMember> methods = RbsMethodDeclarationNameIndex.getInstance().getElements(
                        myProject, mySearchScope, Set.of(declarationType), containerFqn, name
                ).stream().mapMulti(StreamUtil.select(RbsMethodMember.class)).toList();

                // Overloaded methods should be skipped
                List<RbsMethodMember> overloadedMethods = ContainerUtil.filter(
                        methods,
                        RbsMethodMember::isOverloaded
                );

                // There is more than one non-overloaded method with the same signature so we should report a problem
                boolean hasDuplicatingDeclarations = overloadedMethods.size() < methods.size() - 1;

                // True when more than one non-overloaded entry exists. Example: three entries with
                // one overloaded gives 1 < 3 - 1, two plain definitions, reported; two entries
                // with one overloaded gives 1 < 1, not reported; a single entry gives 0 < 0, not
                // reported.
                if (hasDuplicatingDeclarations) {
                    myProblemsHolder.registerProblem(
                            methodMember,
                            Objects.requireNonNull(methodMember.getSymbolDeclaration()).getRangeInDeclaringElement(),
                            RbsBundle.message("rbs.inspection.duplicate.method"),
                            new MyRemoveDeclarationQuickFix() {
                                @Override
                                public @NotNull String getName() {
                                    return RbsBundle.message("rbs.inspection.duplicate.remove.method.quickfix.name");
                                }
                            },
                            new MyNavigateToDuplicateQuickFix(Objects.requireNonNull(methodMember.getSymbol())) {
                                @Override
                                public @NotNull List<? extends NavigationTarget> getTargets(
                                        @NotNull Project project, @NotNull Symbol symbol, @NotNull PsiElement element
                                ) {
                                    // Looked up again at apply time from the pointer's symbol, so
                                    // the list reflects the index then, not at registration.
                                    return RbsPsiSymbolDeclarationSearcher.getDeclarations(
                                                    project, RbsSearchScope.collectionScope(project), symbol
                                            ).stream()
                                            .filter(declaration -> !declaration.getDeclaringElement().equals(element))
                                            .filter(declaration -> !overloadedMethods.contains(declaration.getDeclaringElement()))
                                            .map(RbsPsiSymbolDeclarationNavigationTarget::new)
                                            .sorted()
                                            .toList();
                                }
                            }
                    );
                }
            }
        }

        /**
         * Reports a module whose FQN is also declared as a class, or a class whose FQN is also
         * declared as a module.
         */
        private void findDuplicateModuleOrClass(@NotNull RbsContainerDeclarationElement moduleOrClassDecl) {
            Fqn fqn = moduleOrClassDecl.getFqn();
            // Identity check against the sentinel; containers without a valid FQN cannot be
            // matched in the index.
            if (fqn == Fqn.INVALID) {
                return;
            }

            // Only modules and classes take part; any other container kind returns without a
            // check.
            boolean isModule;
            if (moduleOrClassDecl instanceof RbsModuleDecl) {
                isModule = true;
            } else if (moduleOrClassDecl instanceof RbsClassDecl) {
                isModule = false;
            } else {
                return;
            }

            // A module looks for CLASS entries with its FQN and a class for MODULE entries, so
            // reopening the same kind of declaration never triggers this check. Example: a module
            // A::B and a class A::B in another file both get reported, each naming the other kind.
            RbsDeclarationFqnIndex.Type conflictingType = isModule ? RbsDeclarationFqnIndex.Type.CLASS : RbsDeclarationFqnIndex.Type.MODULE;
            String message = isModule
                    ? RbsBundle.message("rbs.inspection.duplicate.class.exists", fqn)
                    : RbsBundle.message("rbs.inspection.duplicate.module.exists", fqn);

            // Only existence is tested; the index entries are not iterated.
            if (RbsDeclarationFqnIndex.containsValue(myProject, mySearchScope, conflictingType, fqn)) {
                myProblemsHolder.registerProblem(
                        moduleOrClassDecl,
                        Objects.requireNonNull(moduleOrClassDecl.getSymbolDeclaration()).getRangeInDeclaringElement(),
                        message,
                        new MyRemoveDeclarationQuickFix() {
                            @Override
                            public @NotNull String getName() {
                                // The fix name follows the kind of the visited declaration, while
                                // the element it deletes is always the visited declaration.
                                return isModule
                                        ? RbsBundle.message("rbs.inspection.duplicate.remove.conflicting.module.quickfix.name")
                                        : RbsBundle.message("rbs.inspection.duplicate.remove.conflicting.class.quickfix.name");
                            }
                        },
                        new MyNavigateToDuplicateClassOrModuleQuickFix(isModule)
                );
            }
        }

        /**
         * Reports a reopened class whose superclass clause resolves to a different superclass than
         * another declaration of the same FQN.
         */
        private void findDuplicatesWithDifferentSuperclass(@NotNull RbsClassDecl classDecl) {
            RbsSuperClass superclass = classDecl.getSuperClass();
            RbsClassSymbol symbol = classDecl.getSymbol();
            // Needs a class symbol with a valid FQN and a superclass clause that names a class;
            // classes without a superclass are never reported here.
            if (symbol == null || symbol.getFqn() == Fqn.INVALID
                    || superclass == null || superclass.getClassName() == null) {
                return;
            }

            // The superclass name identifier supplies the highlight range; without it no problem
            // can be placed.
            PsiElement superclassNameIdentifier = ObjectUtils.doIfNotNull(superclass.getClassName(), RbsClassNameElement::getNameIdentifier);
            if (superclassNameIdentifier == null) {
                return;
            }

            // Groups every same-FQN class declaration that names a superclass by the collection
            // its superclass resolves to. putIfAbsent on a LinkedHashMap keeps the first
            // declaration found for each distinct result, in index order; keys are compared with
            // the returned collection's own equals.
            Map<Collection<? extends Symbol>, RbsClassDeclarationMixin> uniqueSuperclassDeclarations = new LinkedHashMap<>();
            RbsClassDeclarationFqnIndex.getInstance().processElements(
                    myProject, mySearchScope, symbol.getFqn(),
                    CommonProcessors.processAll(element -> {
                        RbsClassDeclarationMixin declaration = (RbsClassDeclarationMixin) element;
                        ProgressManager.checkCanceled();

                        // Declarations without a superclass are left out of the grouping, so they
                        // never produce a conflict.
                        if (declaration.getSuperclassName() != null) {
                            uniqueSuperclassDeclarations.putIfAbsent(
                                    getSuperclassDeclarations(declaration),
                                    declaration
                            );
                        }
                    })
            );

            // Compared as sets so order and repeats in resolve results do not matter; the visited
            // class's own group compares equal and is skipped.
            Set<Symbol> originalSuperclassDeclarations = new HashSet<>(getSuperclassDeclarations(classDecl));

            // One problem is registered per distinct conflicting superclass, so a class reopened
            // elsewhere with two other superclasses gets two problems on the same clause.
            for (RbsClassDecl decl : uniqueSuperclassDeclarations.values()) {
                Set<Symbol> superclassDeclarations = new HashSet<>(getSuperclassDeclarations(decl));
                if (!originalSuperclassDeclarations.equals(superclassDeclarations)) {
                    String description = symbol.getPresentation().longDescription();
                    // Any one resolved symbol names the superclass in the message; when none
                    // resolves or it is not a class symbol, the raw superclass text of the
                    // conflicting declaration is shown instead.
                    Symbol superclassSymbol = superclassDeclarations.stream().findAny().orElse(null);
                    String superclassName = superclassSymbol instanceof RbsClassSymbol
                            ? ((RbsClassSymbol) superclassSymbol).getFqn().join(true)
                            : decl.getSuperclassName();

                    myProblemsHolder.registerProblem(
                            superclass,
                            getRangeInAncestor(superclassNameIdentifier, superclass),
                            RbsBundle.message("rbs.inspection.duplicate.different.superclass", description, superclassName),
                            new MyRemoveDeclarationQuickFix() {
                                @Override
                                public @NotNull String getName() {
                                    return RbsBundle.message("rbs.inspection.duplicate.remove.superclass.quickfix.name");
                                }
                            },
                            new MyNavigateToConflictingSuperclassQuickFix()
                    );
                }
            }
        }

        /**
         * Reports an include member whose interface brings in a method that another route into the
         * container already supplies under the same name.
         */
        private void findDuplicateInterfaceMethods(
                @NotNull RbsContainerDeclarationElement container,
                @NotNull List<RbsIncludeMember> includeMembers
        ) {
            // Containers without a symbol have no ancestors to inspect, so nothing is checked.
            RbsContainerSymbol containerSymbol = container.getSymbol();
            if (containerSymbol == null) {
                return;
            }

            // Every method symbol from the container's interface ancestors, computed once and
            // shared by all include members below.
            List<RbsMethodSymbol> methodSymbols = getIncludedMethods(containerSymbol);

            for (RbsIncludeMember includeMember : includeMembers) {
                // Include members without a name identifier are skipped because the highlight
                // range needs it.
                PsiElement nameIdentifier = ObjectUtils.doIfNotNull(includeMember.getQualifiedName(), RbsQualifiedNameElement::getNameIdentifier);
                if (nameIdentifier == null) {
                    continue;
                }

                // Methods this include contributes: for each interface it resolves to, the methods
                // of that interface's own interface ancestors, deduplicated in a set.
                Set<RbsMethodSymbol> includedMethods = resolveInterfaceIncludeMember(includeMember).stream()
                        .flatMap(includedInterface -> getIncludedMethods(includedInterface).stream())
                        .collect(Collectors.toSet());

                // The remaining methods, which reach the container through some other route than
                // this include.
                Set<RbsMethodSymbol> methodsNotFromIncludeMember = methodSymbols.stream()
                        .filter(method -> !includedMethods.contains(method))
                        .collect(Collectors.toSet());

                // An included method is reported when any remaining method shares its name.
                // Example: if the container's ancestors contain _A and _B, both declaring each,
                // then for the _A include includedMethods holds _A's each, the remainder holds
                // _B's each, and the names match, so the include is flagged; the _B include is
                // flagged the same way.
                List<RbsMethodSymbol> res = ContainerUtil.filter(
                        includedMethods,
                        method -> ContainerUtil.exists(methodsNotFromIncludeMember, m -> m.getName().equals(method.getName()))
                );
                // One problem per clashing method, all placed on the same include member.
                for (RbsMethodSymbol method : res) {
                    myProblemsHolder.registerProblem(
                            includeMember,
                            getRangeInAncestor(nameIdentifier, includeMember),
                            RbsBundle.message("rbs.inspection.duplicate.includes.method", method.getName()),
                            new MyRemoveDeclarationQuickFix() {
                                @Override
                                public @NotNull String getName() {
                                    // The inclusion call type's enum name, lowercased with the IDE
                                    // bundle's locale, is inserted into the fix name.
                                    return RbsBundle.message(
                                            "rbs.inspection.duplicate.inclusion.call.remove.quickfix.name",
                                            includeMember.getInclusionCallType().name().toLowerCase(DynamicBundle.getLocale())
                                    );
                                }
                            },
                            new LocalQuickFix() {
                                @Override
                                public @NotNull String getFamilyName() {
                                    return RbsBundle.message("rbs.inspection.duplicate.go.to.duplicate.included.method.quickfix.name");
                                }

                                @Override
                                public boolean availableInBatchMode() {
                                    // Opens a popup, so it cannot work without an editor and is
                                    // excluded from batch runs.
                                    return false;
                                }

                                @Override
                                public boolean startInWriteAction() {
                                    return false;
                                }

                                @Override
                                public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
                                    // Without a selected text editor there is nowhere to show the
                                    // popup, so nothing happens.
                                    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
                                    if (editor == null) {
                                        return;
                                    }

                                    // The popup lists navigation targets of every method in
                                    // methodsNotFromIncludeMember as captured when the problem was
                                    // built, not only those whose name clashes.
                                    List<NavigationTarget> targets = methodsNotFromIncludeMember.stream()
                                            .flatMap(symbol -> symbol.getNavigationTargets(project).stream())
                                            .collect(Collectors.toList());

                                    NavigationTargetPopup.builder(targets)
                                            .withTitle(RbsBundle.message("rbs.inspection.duplicate.go.to.duplicate.included.method.title"))
                                            .navigateOrShowInBestPositionFor(editor);
                                }
                            }
                    );
                }
            }
        }

        /**
         * Reports an include member when another include resolving to the same interface is
         * indexed under the container's FQN, which can include statements in other declarations
         * with that FQN.
         */
        private void findDuplicateInterfaceInclusions(
                @NotNull RbsContainerDeclarationElement container,
                @NotNull List<RbsIncludeMember> includeMembers
        ) {
            Fqn fqn = container.getFqn();
            for (RbsIncludeMember includeMember : includeMembers) {
                // An include without a reference cannot be resolved or given a range, so it is
                // skipped.
                PsiSymbolReference reference = includeMember.getSymbolReference();
                if (reference == null) {
                    continue;
                }

                // Only interface targets are considered; an include of a module or class resolves
                // to an empty list here and is skipped.
                List<RbsContainerSymbol> includedSymbols = resolveInterfaceIncludeMember(includeMember);
                for (RbsContainerSymbol includedSymbol : includedSymbols) {
                    RbsContainerStatementParentFqnIndex.getInstance().processElements(
                            myProject, mySearchScope, fqn,
                            CommonProcessors.processAll(element -> {
                                // Checked for every indexed statement, since a container can hold
                                // many statements across declarations.
                                ProgressManager.checkCanceled();

                                // Non-include statements and the include being checked are ignored
                                // so that an include never matches itself.
                                if (!(element instanceof RbsIncludeMember) || element.equals(includeMember)) {
                                    return;
                                }

                                PsiSymbolReference otherReference = ((RbsIncludeMember) element).getSymbolReference();
                                if (otherReference == null) {
                                    return;
                                }

                                // One problem per matching other include, highlighted on this
                                // include's reference range; this problem carries no quick fix.
                                if (otherReference.resolvesTo(includedSymbol)) {
                                    myProblemsHolder.registerProblem(
                                            includeMember,
                                            reference.getRangeInElement(),
                                            RbsBundle.message("rbs.inspection.duplicate.interface.include", includedSymbol.getPresentation().longDescription())
                                    );
                                }
                            })
                    );
                }
            }
        }

        /**
         * Resolves the superclass name as written, relative to the class's enclosing namespace
         * (the parent of its FQN); returns an empty list for a class without a superclass.
         */
        private @NotNull Collection<? extends Symbol> getSuperclassDeclarations(@NotNull RbsClassDecl classDecl) {
            String superclassName = classDecl.getSuperclassName();
            if (superclassName == null) {
                return Collections.emptyList();
            }

            Fqn fqn = classDecl.getFqn().getParent();
            return RbsResolveUtil.resolveTypeNameInNesting(myProject, mySearchScope, fqn, superclassName);
        }

        /**
         * Collects method symbols from interface ancestors only; ancestors that are classes or
         * modules contribute nothing.
         */
        private @NotNull List<RbsMethodSymbol> getIncludedMethods(@NotNull RbsContainerSymbol symbol) {
            return symbol.ancestors(myProject, mySearchScope)
                    .mapMulti(StreamUtil.select(RbsInterfaceSymbol.class))
                    .flatMap(ancestor -> ancestor.allChildren(myProject, mySearchScope))
                    .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                    .toList();
        }

        /**
         * Static because it needs no visitor state; returns an unmodifiable list of the interface
         * symbols the include's reference resolves to, or an empty list when there is no
         * reference.
         */
        private static List<RbsContainerSymbol> resolveInterfaceIncludeMember(@NotNull RbsIncludeMember includeMember) {
            RbsQualifiedNameSymbolReference reference = includeMember.getSymbolReference();
            if (reference == null) {
                return Collections.emptyList();
            }

            return reference.resolveReference().stream()
                    .mapMulti(StreamUtil.select(RbsInterfaceSymbol.class))
                    .collect(Collectors.toUnmodifiableList());
        }
    }

    /**
     * Base deletion fix; each registration subclasses it anonymously to give a specific name,
     * while the shared family name lets the fixes group together.
     */
    private static class MyRemoveDeclarationQuickFix implements LocalQuickFix {
        @Override
        public @NotNull String getFamilyName() {
            return RbsBundle.message("rbs.inspection.duplicate.remove.quickfix.family.name");
        }

        @Override
        public boolean availableInBatchMode() {
            // Kept out of batch runs, so deletions only happen one problem at a time from the
            // editor.
            return false;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // Deletes whatever element the problem was registered on: the whole declaration for
            // most problems, the superclass clause for a superclass conflict, and the include
            // member for an included-method clash. startInWriteAction is not overridden here,
            // unlike in the navigation fixes, since deletion changes the PSI.
            descriptor.getPsiElement().delete();
        }
    }

    /**
     * Navigation fix offering the other declarations of a symbol; LowPriorityAction ranks it below
     * the deletion fix.
     */
    private static class MyNavigateToDuplicateQuickFix implements LocalQuickFix, LowPriorityAction {
        /**
         * A pointer rather than the symbol itself, so the fix can be applied after the PSI it was
         * built from has changed; dereference yields null once the symbol no longer exists.
         */
        private final Pointer<? extends Symbol> mySymbolPointer;

        private MyNavigateToDuplicateQuickFix(@NotNull Symbol symbol) {
            mySymbolPointer = symbol.createPointer();
        }

        @Override
        public @NotNull String getFamilyName() {
            return RbsBundle.message("rbs.inspection.duplicate.go.to.duplicate.quickfix.name");
        }

        @Override
        public boolean startInWriteAction() {
            // Only opens a popup, so no write action is needed.
            return false;
        }

        @Override
        public boolean availableInBatchMode() {
            return false;
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            Symbol symbol = mySymbolPointer.dereference();
            // The symbol vanished since the problem was registered; there is nothing to navigate
            // to.
            if (symbol == null) {
                return;
            }

            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            // Without a selected text editor the popup has no anchor, so the fix does nothing.
            if (editor == null) {
                return;
            }

            List<? extends NavigationTarget> targets = getTargets(project, symbol, descriptor.getPsiElement());
            NavigationTargetPopup.builder(targets)
                    .withTitle(RbsBundle.message("rbs.inspection.duplicate.go.to.duplicate.title"))
                    .navigateOrShowInBestPositionFor(editor);
        }

        /**
         * Overridable hook, narrowed further by the method-duplicate registration. It lists the
         * symbol's declarations in collection scope except the one the problem sits on, sorted by
         * the targets' natural order.
         */
        public @NotNull List<? extends NavigationTarget> getTargets(
                @NotNull Project project, @NotNull Symbol symbol, @NotNull PsiElement element
        ) {
            return RbsPsiSymbolDeclarationSearcher.getDeclarations(
                            project, RbsSearchScope.collectionScope(project), symbol
                    ).stream()
                    .filter(declaration -> !declaration.getDeclaringElement().equals(element))
                    .map(RbsPsiSymbolDeclarationNavigationTarget::new)
                    .sorted()
                    .toList();
        }
    }

    /**
     * Navigates to the declarations of the other kind that share the problem element's FQN.
     */
    private static class MyNavigateToDuplicateClassOrModuleQuickFix implements LocalQuickFix, LowPriorityAction {
        /**
         * True when the problem is on a module, so classes are searched; false searches modules.
         */
        final boolean myFindClasses;

        private MyNavigateToDuplicateClassOrModuleQuickFix(boolean findClasses) {
            myFindClasses = findClasses;
        }

        @Override
        public boolean availableInBatchMode() {
            return false;
        }

        @Override
        public boolean startInWriteAction() {
            return false;
        }

        @Override
        public @NotNull String getFamilyName() {
            return RbsBundle.message("rbs.inspection.duplicate.go.to.conflicting.declarations.quickfix.name");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // The problem element may no longer be a container declaration when the fix is
            // applied; then nothing happens.
            if (!(descriptor.getPsiElement() instanceof RbsContainerDeclarationElement containerElement)) {
                return;
            }

            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                return;
            }

            SearchScope searchScope = RbsSearchScope.collectionScope(project);
            Fqn fqn = containerElement.getFqn();
            // The symbol is looked up again from the FQN at apply time; an empty result, for
            // instance after the conflicting declaration was removed, ends the fix silently.
            Optional<? extends NavigatableSymbol> container = myFindClasses
                    ? RbsClassSymbol.find(project, searchScope, fqn)
                    : RbsModuleSymbol.find(project, searchScope, fqn);
            if (container.isEmpty()) {
                return;
            }

            Collection<? extends NavigationTarget> targets = container.get().getNavigationTargets(project);
            NavigationTargetPopup.builder(targets)
                    .withTitle(RbsBundle.message("rbs.inspection.duplicate.go.to.conflicting.declarations.title"))
                    .navigateOrShowInBestPositionFor(editor);
        }
    }

    /**
     * Navigates to the superclass names in other declarations of the same class whose superclass
     * text differs from this one's.
     */
    private static class MyNavigateToConflictingSuperclassQuickFix implements LocalQuickFix, LowPriorityAction {
        @Override
        public boolean availableInBatchMode() {
            return false;
        }

        @Override
        public boolean startInWriteAction() {
            return false;
        }

        @Override
        public @NotNull String getFamilyName() {
            return RbsBundle.message("rbs.inspection.duplicate.go.to.conflicting.declarations.quickfix.name");
        }

        @Override
        public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
            // Checked first so no index work is done when there is no editor to navigate in.
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (editor == null) {
                return;
            }

            SearchScope searchScope = RbsSearchScope.collectionScope(project);
            // The problem sits on the superclass clause, so the class declaration is its nearest
            // RbsClassDecl ancestor.
            RbsClassDecl classDecl = PsiTreeUtil.getParentOfType(descriptor.getPsiElement(), RbsClassDecl.class);
            if (classDecl == null) {
                return;
            }

            List<PsiElement> targets = new ArrayList<>();
            RbsClassDeclarationFqnIndex.getInstance().processElements(
                    project, searchScope, classDecl.getFqn(),
                    CommonProcessors.processAll(element -> {
                        // The cast assumes every element in the class FQN index is a
                        // RbsClassDeclarationMixin.
                        RbsClassDeclarationMixin declaration = (RbsClassDeclarationMixin) element;
                        ProgressManager.checkCanceled();

                        String superclassName = declaration.getSuperclassName();
                        // Compared by raw superclass text, unlike detection, which compares
                        // resolved symbols; declarations without a superclass or with identical
                        // text are skipped.
                        if (superclassName == null || superclassName.equals(classDecl.getSuperclassName())) {
                            return;
                        }

                        // The non-strict ancestor test skips the declaration that contains the
                        // problem element itself.
                        if (PsiTreeUtil.isAncestor(declaration, descriptor.getPsiElement(), false)) {
                            return;
                        }

                        RbsClassName className = ObjectUtils.doIfNotNull(declaration.getSuperClass(), RbsSuperClass::getClassName);
                        if (className == null) {
                            return;
                        }

                        // Collects the name identifier of each conflicting superclass when there
                        // is one.
                        ContainerUtil.addIfNotNull(targets, className.getNameIdentifier());
                    })
            );

            // One target navigates directly, several open a popup, and none does nothing.
            if (targets.size() == 1) {
                PsiNavigateUtil.navigate(targets.get(0));
            } else if (!targets.isEmpty()) {
                List<NavigationTarget> navigationTargets = ContainerUtil.map(targets, element -> {
                    // The presentation is built from this class's symbol but placed at each target
                    // element.
                    TargetPresentation presentation = TargetPresentationUtil.createTargetPresentation(
                            Objects.requireNonNull(classDecl.getSymbol()), element
                    );
                    return new MyNavigationTarget(element, presentation);
                });

                NavigationTargetPopup.builder(navigationTargets)
                        .withTitle(RbsBundle.message("rbs.inspection.duplicate.go.to.conflicting.declarations.title"))
                        .navigateOrShowInBestPositionFor(editor);
            }
        }
    }

    /**
     * Minimal NavigationTarget over a plain PSI element with a fixed presentation, used for
     * superclass names that are not symbol declarations.
     */
    private static final class MyNavigationTarget implements NavigationTarget {
        private final @NotNull PsiElement myElement;
        private final @NotNull TargetLocation myLocation;
        private final @NotNull TargetPresentation myPresentation;

        private MyNavigationTarget(@NotNull PsiElement element, @NotNull TargetPresentation presentation) {
            myElement = element;
            // The location is computed once from the element at construction and never refreshed.
            myLocation = TargetLocation.fromElement(element);
            myPresentation = presentation;
        }

        @Override
        public @NotNull Pointer<MyNavigationTarget> createPointer() {
            // The smart pointer follows PSI edits; on dereference a new target is built for the
            // restored element, reusing the old presentation.
            return Pointer.delegatingPointer(
                    SmartPointerManager.createPointer(myElement),
                    element -> new MyNavigationTarget(element, myPresentation)
            );
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            MyNavigationTarget o = (MyNavigationTarget) obj;
            // Equality and hashCode use the element and the presentation; the location is left out
            // since it is derived from the element.
            return myElement.equals(o.myElement) && myPresentation.equals(o.myPresentation);
        }

        @Override
        public @NotNull Navigatable getNavigatable() {
            // Falls back to EmptyNavigatable when the platform has no descriptor for the element,
            // so the result is never null.
            return ObjectUtils.coalesce(
                    PsiNavigationSupport.getInstance().getDescriptor(myElement),
                    EmptyNavigatable.INSTANCE
            );
        }

        @Override
        public int hashCode() {
            return Objects.hash(myElement, myPresentation);
        }

        @Override
        public @NotNull TargetLocation location() {
            return myLocation;
        }

        @Override
        public @NotNull TargetPresentation presentation() {
            return myPresentation;
        }
    }

    /**
     * Converts the element's absolute range into one relative to the ancestor, as registerProblem
     * expects for a range inside its element. Example: a name at 120..125 inside a clause starting
     * at 100 gives 20..25. The element must lie within the ancestor, or the range falls outside
     * it.
     */
    private static @NotNull TextRange getRangeInAncestor(@NotNull PsiElement element, @NotNull PsiElement ancestor) {
        return element.getTextRange().shiftLeft(ancestor.getTextRange().getStartOffset());
    }
}

/*
 * Resolves names written in RBS type signatures to model symbols. Method names are looked up
 * through a container's ancestor chain. Type names are checked first against the type variables of
 * the type alias, method type or container declaration that encloses the invocation point, and
 * then against classes, modules and type aliases found by walking outward through the nested
 * namespaces. resolveQualifiedName combines these lookups. The type-variable lookups read only the
 * PSI tree above the invocation point, while the namespace lookups query symbols within the given
 * project and search scope. Every public method asserts read access and is meant for background
 * threads, and the class keeps no state.
 */
package com.intellij.lang.ruby.rbs.model.psi;

import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.RbsContainerSymbol;
import com.intellij.lang.ruby.rbs.model.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsContainerTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasTypeVariableSymbol;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsMethodType;
import com.intellij.lang.ruby.rbs.psi.RbsTypeDeclarationElement;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Symbol;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.util.StreamUtil;

public final class RbsResolveUtil {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private RbsResolveUtil() {
    }

    /**
     * Walks the stream from allAncestors, dropping every entry before containerSymbol itself, so
     * the search starts at the container and continues through the ancestors that follow it. It
     * returns the first method child named name in that order, so an earlier definition hides
     * later ones. If containerSymbol never appears in the stream, everything is dropped and the
     * result is null.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @Nullable RbsMethodSymbol resolveMethodName(final @NotNull Project project,
                                                              final @NotNull SearchScope searchScope,
                                                              final @NotNull RbsContainerSymbol containerSymbol,
                                                              final @NotNull String name) {
        // Fails fast when called without a read lock, because the symbol and PSI queries below
        // read the model.
        ApplicationManager.getApplication().assertReadAccessAllowed();
        return containerSymbol.allAncestors(project, searchScope)
                .dropWhile(symbol -> !symbol.equals(containerSymbol))
                .flatMap(ancestor -> ancestor.children(project, searchScope))
                .mapMulti(StreamUtil.select(RbsMethodSymbol.class))
                .filter(child -> child.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Tries only the kinds of type variable listed in targets, in the order type alias, method,
     * container. The first non-empty result wins, so a type variable hides a class, module or
     * alias of the same name. If none match, it falls back to namespace resolution, which ignores
     * both targets and invocationPoint.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Collection<? extends Symbol> resolveQualifiedName(@NotNull Project project,
                                                                             @NotNull SearchScope searchScope,
                                                                             @NotNull Fqn containerFqn,
                                                                             @NotNull String name,
                                                                             @NotNull Set<RbsQualifiedNameCompletionTarget> targets,
                                                                             @NotNull PsiElement invocationPoint) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        // A method type nests inside a container declaration, so checking method type variables
        // before container ones lets the inner scope shadow the outer.
        if (targets.contains(RbsQualifiedNameCompletionTarget.TYPE_ALIAS_TYPE_VARIABLE)) {
            final var result = resolveTypeNameToTypeAliasTypeVariables(name, invocationPoint);
            if (!result.isEmpty()) {
                return result;
            }
        }
        if (targets.contains(RbsQualifiedNameCompletionTarget.METHOD_TYPE_VARIABLE)) {
            final var result = resolveTypeNameToMethodTypeVariables(name, invocationPoint);
            if (!result.isEmpty()) {
                return result;
            }
        }
        if (targets.contains(RbsQualifiedNameCompletionTarget.CONTAINER_TYPE_VARIABLE)) {
            final var result = resolveTypeNameToContainerTypeVariables(name, invocationPoint);
            if (!result.isEmpty()) {
                return result;
            }
        }
        return resolveTypeNameInNesting(project, searchScope, containerFqn, name);
    }

    /**
     * Returns every container and type alias called typeName in the innermost enclosing namespace
     * that has any match, or else at the root. The result is an empty set when nothing is found.
     * Passing Fqn.INVALID as containerFqn skips both the qualified split and the nesting walk, so
     * the name is looked up only at the root.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Collection<? extends RbsQualifiedNameSymbol> resolveTypeNameInNesting(final @NotNull Project project,
                                                                                                 final @NotNull SearchScope searchScope,
                                                                                                 final @NotNull Fqn containerFqn,
                                                                                                 final @NotNull String typeName) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        // fully-qualified: base type is a module or class either in root or in specific namespace
        final int scopeSeparatorIndex = typeName.indexOf("::", 1);
        // The search for the separator starts at index 1, so a "::" at position 0 is never treated
        // as the split point. For "A::B::C", "A" is resolved through the nesting. If the first
        // container found is X::A, it is joined with "B::C" to give X::A::B::C, which is then
        // looked up from the root.
        if (containerFqn != Fqn.INVALID && scopeSeparatorIndex > 0) {
            final Fqn fullyQualifiedFqn = resolveTypeNameInNesting(project, searchScope, containerFqn, typeName.substring(0, scopeSeparatorIndex))
                    .stream()
                    .mapMulti(StreamUtil.select(RbsContainerSymbol.class))
                    .map(containerSymbol -> Fqn.concat(containerSymbol.getFqn(), typeName.substring(scopeSeparatorIndex + 2)))
                    .findFirst()
                    .orElse(Fqn.INVALID);

            // Passing INVALID makes the recursive call skip this branch and the nesting loop, so
            // the joined name is resolved only at the root.
            return resolveTypeNameInNesting(project, searchScope, Fqn.INVALID, fullyQualifiedFqn.join());
        }

        // For each containing namespace, go up one level until no parent is left, then fall back to the root.
        final Set<RbsQualifiedNameSymbol> candidates = new HashSet<>();

        Fqn currentFqn = containerFqn;
        // Stops at the first level that yields any candidate, so inner definitions shadow outer
        // ones. From container A::B, the name C is tried as A::B::C, then A::C, and so on up the
        // parents, and finally as C at the root.
        while (currentFqn != Fqn.INVALID && candidates.isEmpty()) {
            // Lets a cancelled progress indicator abort a walk through deep nesting.
            ProgressManager.checkCanceled();

            final Fqn typeFqn = Fqn.concat(currentFqn, typeName);
            // At each level several containers can match, but at most one type alias, which comes
            // back as an Optional. Both kinds are collected together.
            RbsContainerSymbol.find(project, searchScope, typeFqn)
                    .forEach(candidates::add);
            RbsTypeAliasSymbol.find(project, searchScope, typeFqn)
                    .ifPresent(candidates::add);

            currentFqn = currentFqn.getParent();
        }
        if (candidates.isEmpty()) {
            RbsContainerSymbol.find(project, searchScope, Fqn.of(typeName))
                    .forEach(candidates::add);
            RbsTypeAliasSymbol.find(project, searchScope, Fqn.of(typeName))
                    .ifPresent(candidates::add);
        }

        // Callers get a read-only view of the candidate set.
        return Collections.unmodifiableSet(candidates);
    }

    /**
     * Searches only the nearest enclosing container declaration, and getParentOfType skips the
     * invocation point itself. Outer containers are not checked. The result is empty when there is
     * no such ancestor or no type variable has the given name.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Collection<RbsContainerTypeVariableSymbol> resolveTypeNameToContainerTypeVariables(final @NotNull String name,
                                                                                                              final @NotNull PsiElement invocationPoint) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        final RbsContainerDeclarationElement ancestor = PsiTreeUtil.getParentOfType(invocationPoint, RbsContainerDeclarationElement.class);
        if (ancestor == null) {
            return Collections.emptySet();
        }

        final Collection<RbsContainerTypeVariableSymbol> containerTypeVariableSymbols = ancestor.getTypeVariableSymbols()
                .stream()
                .filter(symbol -> symbol.getName().equals(name))
                .collect(Collectors.toUnmodifiableSet());
        return containerTypeVariableSymbols;
    }

    /**
     * Works the same way as the container lookup, but uses the nearest enclosing method type, so
     * only that signature's own type variables can match.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Collection<RbsMethodTypeVariableSymbol> resolveTypeNameToMethodTypeVariables(@NotNull String name,
                                                                                                       @NotNull PsiElement invocationPoint) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        final RbsMethodType ancestor = PsiTreeUtil.getParentOfType(invocationPoint, RbsMethodType.class);
        if (ancestor == null) {
            return Collections.emptySet();
        }

        final Collection<RbsMethodTypeVariableSymbol> methodTypeVariableSymbols = ancestor.getTypeVariableSymbols()
                .stream()
                .filter(symbol -> symbol.getName().equals(name))
                .collect(Collectors.toUnmodifiableSet());
        return methodTypeVariableSymbols;
    }

    /**
     * Works the same way, using the nearest enclosing type declaration. Matches are gathered into
     * an unmodifiable set, so duplicates collapse by equality.
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Collection<RbsTypeAliasTypeVariableSymbol> resolveTypeNameToTypeAliasTypeVariables(@NotNull String name,
                                                                                                              @NotNull PsiElement invocationPoint) {
        ApplicationManager.getApplication().assertReadAccessAllowed();

        final RbsTypeDeclarationElement ancestor = PsiTreeUtil.getParentOfType(invocationPoint, RbsTypeDeclarationElement.class);
        if (ancestor == null) {
            return Collections.emptySet();
        }

        final Collection<RbsTypeAliasTypeVariableSymbol> methodTypeVariableSymbols = ancestor.getTypeVariableSymbols()
                .stream()
                .filter(symbol -> symbol.getName().equals(name))
                .collect(Collectors.toUnmodifiableSet());
        return methodTypeVariableSymbols;
    }
}

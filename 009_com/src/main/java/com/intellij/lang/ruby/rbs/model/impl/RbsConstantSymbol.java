/*
 * Models an RBS constant that is identified only by its normalized FQN, so equality, hashing and
 * lookups all go through that FQN rather than through any PSI element. The static find and stream
 * methods build symbols from the declaration FQN index, with find's existence check memoized per
 * scope in RbsSymbolsCache. getTypeSignature unions the type signatures of every constant
 * declaration indexed under the FQN and caches the result per scope. Navigation and presentation
 * work on demand from the same FQN.
 */
package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.RbsIcons;
import com.intellij.lang.ruby.rbs.model.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.model.cache.RbsSymbolsCache;
import com.intellij.lang.ruby.rbs.model.navigation.RbsPsiSymbolDeclarationNavigationTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsPsiSymbolDeclarationSearcher;
import com.intellij.lang.ruby.rbs.psi.RbsConstantDeclaration;
import com.intellij.lang.ruby.rbs.psi.data.RbsKeywordTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;
import com.intellij.lang.ruby.rbs.psi.data.RbsUnionTypeSignature;
import com.intellij.lang.ruby.rbs.psi.index.RbsConstantDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.index.RbsDeclarationFqnIndex;
import com.intellij.lang.ruby.rbs.psi.mixin.RbsConstDeclarationMixin;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.model.Pointer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresReadLock;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.model.navigation.NavigatableSymbol;
import org.jetbrains.plugins.ruby.model.navigation.NavigationTarget;
import org.jetbrains.plugins.ruby.model.presentation.SymbolPresentation;

/**
 * Represents constant symbol in RBS files.
 * <p>
 * This symbol is not found based on a containing element, but instead it is discoverable by FQN in the declaration index.
 * Therefore, these symbols don't have a reference to the containing element.
 */
public final class RbsConstantSymbol implements RbsQualifiedNameSymbol, NavigatableSymbol {
    private final @NotNull Fqn myFqn;

    public RbsConstantSymbol(@NotNull Fqn fqn) {
        // Normalizing here means every construction path, including find and stream which pass raw
        // FQNs, yields symbols that compare and hash by the normalized form.
        myFqn = fqn.normalize();
    }

    @Override
    public void accept(@NotNull RbsSymbolVisitor visitor) {
        visitor.visitConstantSymbol(this);
    }

    @Override
    public @NotNull Pointer<RbsConstantSymbol> createPointer() {
        // A hard pointer is enough because the symbol holds only an FQN value and no PSI that
        // could become invalid.
        return Pointer.hardPointer(this);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RbsConstantSymbol that = (RbsConstantSymbol)obj;
        // Compares with isEquivalentTo instead of equals, so FQNs judged equivalent by Fqn make
        // equal symbols.
        return myFqn.isEquivalentTo(that.myFqn);
    }

    @Override
    public @NotNull Fqn getFqn() {
        return myFqn;
    }

    @Override
    public @NotNull Collection<? extends NavigationTarget> getNavigationTargets(@NotNull Project project) {
        // Navigation always searches the whole project, whatever scope the symbol was found in.
        GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
        // Sorting uses the natural ordering of RbsPsiSymbolDeclarationNavigationTarget, so the
        // target order is stable between calls.
        return RbsPsiSymbolDeclarationSearcher.getDeclarations(project, searchScope, this)
                .stream().map(RbsPsiSymbolDeclarationNavigationTarget::new)
                .sorted()
                .toList();
    }

    @Override
    public @NotNull SymbolPresentation getPresentation() {
        String name = getName();
        String shortDescription = RbsBundle.message("rbs.model.constant.shortDescription", name);
        Fqn parent = myFqn.split();
        // A split FQN whose parent is Fqn.INVALID has no enclosing namespace to name, so only the
        // short description is given.
        if (parent.getParent() == Fqn.INVALID) {
            return new SymbolPresentation(RbsIcons.RBS_CONSTANT_ICON, name, shortDescription);
        }
        else {
            String longDescription = RbsBundle.message("rbs.model.constant.longDescription", name, parent.getParent().join());
            return new SymbolPresentation(RbsIcons.RBS_CONSTANT_ICON, name, shortDescription, longDescription);
        }
    }

    /**
     * Unions all type signatures of the constant declarations with this constant FQN.
     *
     * @param project     current project
     * @param searchScope scope of the search
     * @return union of the declaration type signatures
     */
    @RequiresBackgroundThread(generateAssertion = false)
    public @NotNull RbsTypeSignature getTypeSignature(@NotNull Project project, @NotNull SearchScope searchScope) {
        // The cache is keyed by both scope and symbol, so the same constant can hold different
        // signatures for different scopes.
        RbsSymbolsCache cache = RbsSymbolsCache.getInstance(project);
        RbsTypeSignature typeSignature = cache.getTypeSignature(searchScope, this);
        // A null from the cache means a miss; a stored result is never null because
        // getTypeSignatureImpl always falls back to UNTYPED.
        if (typeSignature != null) return typeSignature;
        RbsTypeSignature result = getTypeSignatureImpl(project, searchScope);
        // Registering after computing lets later calls with the same scope skip the index lookup
        // and the union.
        cache.registerTypeSignature(searchScope, this, result);
        return result;
    }

    @Override
    public int hashCode() {
        return myFqn.hashCode();
    }

    @Override
    public @NotNull String toString() {
        return String.format("RbsConstantSymbol{myFqn=%s}", myFqn);
    }

    private @NotNull RbsTypeSignature getTypeSignatureImpl(@NotNull Project project, @NotNull SearchScope searchScope) {
        // Looks up by the already normalized FQN, so every declaration indexed under this constant
        // within searchScope is collected.
        Collection<RbsConstDeclarationMixin> constantDeclarations =
                RbsConstantDeclarationFqnIndex.getInstance().getElements(project, searchScope, myFqn);
        // mapNotNull drops declarations that have no type signature; if RbsUnionTypeSignature.of
        // returns an empty Optional, the constant is reported as UNTYPED.
        return RbsUnionTypeSignature.of(ContainerUtil.mapNotNull(constantDeclarations, RbsConstantDeclaration::getTypeSignature))
                .orElse(RbsKeywordTypeSignature.UNTYPED);
    }

    /**
     * @return an optional {@code RbsConstantSymbol} corresponding to the {@code fqn}
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Optional<RbsConstantSymbol> find(@NotNull Project project,
                                                            @NotNull SearchScope searchScope,
                                                            @NotNull Fqn fqn) {
        // Checked at runtime as well, because the index and cache lookups below need read access.
        ApplicationManager.getApplication().assertReadAccessAllowed();
        // Fqn.INVALID is rejected before the cache or index is touched, so it never yields a
        // symbol.
        if (fqn == Fqn.INVALID) return Optional.empty();
        // The cache answers from memory for this scope and FQN; the lambda runs only to fill a
        // miss, by asking the declaration index whether the key is recorded as a CONSTANT.
        boolean containsValue =
                RbsSymbolsCache.getInstance(project)
                        .isConstantFqn(searchScope, fqn, key -> {
                            return RbsDeclarationFqnIndex.containsValue(
                                    project,
                                    searchScope,
                                    RbsDeclarationFqnIndex.Type.CONSTANT,
                                    key
                            );
                        });
        // The symbol is built from the caller's FQN and is normalized by the constructor.
        return containsValue ? Optional.of(new RbsConstantSymbol(fqn)) : Optional.empty();

    }

    /**
     * @return stream of all {@code RbsConstantSymbol} available in {@code searchScope}
     */
    @RequiresReadLock
    @RequiresBackgroundThread(generateAssertion = false)
    public static @NotNull Stream<RbsConstantSymbol> stream(@NotNull Project project, @NotNull SearchScope searchScope) {
        ApplicationManager.getApplication().assertReadAccessAllowed();
        // Each CONSTANT value in the index becomes its own new symbol, and no deduplication is
        // done here.
        return RbsDeclarationFqnIndex.getAllValues(project, searchScope, RbsDeclarationFqnIndex.Type.CONSTANT)
                .stream()
                .map(RbsConstantSymbol::new);
    }
}

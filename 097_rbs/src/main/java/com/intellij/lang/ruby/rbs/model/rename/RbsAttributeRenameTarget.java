/*
 * Rename target for an attribute symbol. It finds the attribute's references, the dynamic symbols
 * derived from it, and text occurrences in plain, qualified and backing-variable forms. Writer
 * attributes carry a "=" suffix through every search and replacement. Declaration and use scopes
 * decide which text forms are searched where.
 */
package com.intellij.lang.ruby.rbs.model.rename;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsAttributeSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsMethodSymbol;
import com.intellij.model.Pointer;
import com.intellij.model.search.SearchRequest;
import com.intellij.openapi.project.Project;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopeUtil;
import com.intellij.psi.search.SearchScope;
import com.intellij.refactoring.rename.api.ReplaceTextTarget;
import com.intellij.refactoring.rename.api.ReplaceTextTargetContext;
import com.intellij.lang.ruby.rbs.RbsBundle;
import com.intellij.lang.ruby.rbs.psi.RbsAttributeType;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.model.rename.ReplaceReferenceTarget;

final class RbsAttributeRenameTarget extends RbsRenameTargetBase<RbsAttributeSymbol> {
	RbsAttributeRenameTarget(@NotNull final Project project,
			@NotNull final SearchScope declarationsScope,
			@NotNull final SearchScope useScope,
			@NotNull final RbsAttributeSymbol symbol) {
		super(project, declarationsScope, useScope, symbol);
	}

	@Override
	public @NotNull Pointer<RbsAttributeRenameTarget> createPointer() {
		// Fields are copied into locals so the pointer lambda does not hold this target; the
		// target is rebuilt from the restored symbol and becomes null once the project is
		// disposed.
		final Project project = myProject;
		final SearchScope declarationsScope = mySymbolDeclarationsScope;
		final SearchScope useScope = mySymbolUseScope;

		return Pointer.delegatingPointer(mySymbol.createPointer(),
				(final RbsAttributeSymbol symbol) -> !project.isDisposed() ? new RbsAttributeRenameTarget(project, declarationsScope, useScope, symbol) : null);
	}

	@Override
	public @NotNull Collection<? extends SearchRequest> getReferenceSearchRequests() {
		// For a writer attribute named foo, the search looks for "foo=" within the use scope.
		return Set.of(SearchRequest.of(mySymbol.getName() + (mySymbol.getAttributeType() == RbsAttributeType.ATTRIBUTE_WRITER ? "=" : ""), mySymbolUseScope));
	}

	@Override
	public @NotNull List<ReplaceReferenceTarget> getReferenceTargets() {
		// Dynamic symbols are collected from the whole project scope, not from the target's own
		// scopes.
		return ContainerUtil.map(mySymbol.getDynamicSymbols(myProject, GlobalSearchScope.allScope(myProject)), (final RbsSymbol symbol) -> {
			// A setter-style method name keeps its "=" after renaming: renaming to bar produces
			// "bar=".
			if (symbol instanceof RbsMethodSymbol method && method.getName().endsWith("=")) {
				return new ReplaceReferenceTarget(symbol, it -> it + "=");
			}

			return new ReplaceReferenceTarget(symbol);
		});
	}

	@Override
	public @NotNull TargetPresentation presentation() {
		return TargetPresentation.builder(mySymbol.getName())
				.icon(mySymbol.getPresentation().icon())
				.locationText(RbsBundle.message("rbs.search.presentation.in.container", mySymbol.getContainerFqn().join()))
				.presentation();
	}

	public @NotNull Collection<ReplaceTextTarget> textTargets(@NotNull final ReplaceTextTargetContext context) {
		final List<ReplaceTextTarget> textTargets = new ArrayList<>();

		final GlobalSearchScope declarationsScope = GlobalSearchScopeUtil.toGlobalSearchScope(mySymbolDeclarationsScope, myProject);
		// The qualified forms are only searched outside the declarations, since the declarations
		// scope is already covered by the plain-name search.
		final SearchScope notDeclarationsScope = mySymbolUseScope.intersectWith(GlobalSearchScope.notScope(declarationsScope));

		final Fqn containerFqn = mySymbol.getContainerFqn();
		final String name = mySymbol.getName();
		final String suffix = mySymbol.getAttributeType() == RbsAttributeType.ATTRIBUTE_WRITER  ? "=" : "";

		// For a writer foo in container C renamed to bar, the replacements are "bar=", "C#bar=",
		// "C.bar=" and, when added below, "@bar".
		textTargets.add(new ReplaceTextTarget(SearchRequest.of(name + suffix, declarationsScope), (final String newName) -> newName + suffix));
		textTargets.add(new ReplaceTextTarget(SearchRequest.of(containerFqn.join() + "#" + name + suffix, notDeclarationsScope),
				(final String newName) -> containerFqn.join() + "#" + newName + suffix));
		textTargets.add(new ReplaceTextTarget(SearchRequest.of(containerFqn.join() + "." + name + suffix, notDeclarationsScope),
				(final String newName) -> containerFqn.join() + "." + newName + suffix));

		// The backing variable is searched without the "=" suffix, even for writers.
		if (!mySymbol.isOverridesAttributeVariable()) {
			// attributes also rename the backing @variable here
			textTargets.add(new ReplaceTextTarget(SearchRequest.of("@" + mySymbol.getName(), declarationsScope), (final String newName) -> "@" + newName));
		}

		// The list is complete after this point and is returned read-only.
		return Collections.unmodifiableList(textTargets);
	}
}

/*
 * Implicit reference for a wildcard use clause, spanning the whole element text. It resolves to
 * every symbol the wildcard brings into scope, in a stable order. It only accepts a qualified-name
 * symbol as its target when that symbol sits directly in the wildcard's namespace.
 */
package com.intellij.lang.ruby.rbs.model.psi.reference;

import com.intellij.lang.ruby.rbs.model.api.RbsQualifiedNameSymbol;
import com.intellij.lang.ruby.rbs.model.impl.RbsTypeAliasSymbol;
import com.intellij.lang.ruby.rbs.model.psi.RbsResolveUtil;
import com.intellij.model.Symbol;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.ruby.rbs.common.psi.data.RbsUseClauseType;
import com.intellij.ruby.rbs.common.util.Fqn;
import com.intellij.util.containers.ContainerUtil;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class RbsUseClauseWildcardImplicitReference extends RbsPsiImplicitReferenceBase<@NotNull PsiElement> {
	/**
	 * Type aliases sort before all other symbols (key 0 vs 1); within each group, symbols are
	 * ordered by the last segment of their qualified name.
	 */
	private static final Comparator<RbsQualifiedNameSymbol> RESOLVE_RESULT_COMPARATOR = Comparator
			.comparingInt((final RbsQualifiedNameSymbol symbol) -> symbol instanceof RbsTypeAliasSymbol ? 0 : 1)
			.thenComparing(it -> it.getFqn().split().getName(), Comparator.naturalOrder());

	private final RbsUseClauseType.Wildcard myWildcard;

	RbsUseClauseWildcardImplicitReference(@NotNull final PsiElement element, @NotNull final RbsUseClauseType.Wildcard wildcard) {
		super(element, TextRange.allOf(element.getText()));

		myWildcard = wildcard;
	}

	@Override
	public boolean resolvesTo(@NotNull Symbol target) {
		if (target instanceof RbsQualifiedNameSymbol symbol) {
			final Fqn fqn = symbol.getFqn();
			// Checks the direct parent namespace only, so a symbol nested deeper below the
			// wildcard namespace is rejected before the base check runs.
			if (!fqn.split().getParent().isEquivalentTo(myWildcard.namespace())) {
				return false;
			}

			return super.resolvesTo(target);
		}

		return false;
	}

	@Override
	protected @NotNull List<? extends Symbol> resolveReferenceImpl() {
		// Resolution uses the project and search scope held by the base class; the sorted copy
		// makes result order independent of index order.
		return ContainerUtil.sorted(RbsResolveUtil.resolveUseClauseWildcard(myProject, mySearchScope, myWildcard), RESOLVE_RESULT_COMPARATOR);
	}
}

/*
 * Splits a possibly qualified constant name such as A::B::C into one symbol reference per segment,
 * so each part of the path can be resolved, highlighted and completed on its own. The public entry
 * points either look up the enclosing container declaration or take its qualified name directly.
 * Every segment before the last is reported as a nested constant access; only the last one gets
 * the caller's usage type. Text ranges are relative to the declaring element, not to the name
 * element.
 */
package com.intellij.lang.ruby.rbs.model.psi.reference;

import com.intellij.lang.ruby.rbs.completion.RbsQualifiedNameCompletionTarget;
import com.intellij.lang.ruby.rbs.model.psi.RbsQualifiedNameSymbolReference;
import com.intellij.lang.ruby.rbs.model.usages.RbsUsageTypes;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.CharFilter;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.lang.ruby.rbs.psi.RbsContainerDeclarationElement;
import com.intellij.lang.ruby.rbs.psi.RbsNamespace;
import com.intellij.lang.ruby.rbs.util.Fqn;
import com.intellij.usages.impl.rules.UsageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class RbsReferenceFactory {
	private RbsReferenceFactory() {}

	@NotNull
	public static List<RbsQualifiedNameSymbolReference> createQualifiedNameReferences(@NotNull final PsiElement declaringElement,
			@NotNull final PsiElement nameElement,
			@NotNull final UsageType usageType,
			@NotNull final EnumSet<RbsQualifiedNameCompletionTarget> completionTargets) {
		// Stub-aware lookup, so this also works when the enclosing declaration is backed by a
		// stub; with no enclosing container the name is resolved against Fqn.INVALID.
		final RbsContainerDeclarationElement containerDeclaration = PsiTreeUtil.getStubOrPsiParentOfType(declaringElement, RbsContainerDeclarationElement.class);
		final Fqn containerFqn = containerDeclaration != null ? containerDeclaration.getFqn() : Fqn.INVALID;

		return createQualifiedNameReferences(declaringElement, nameElement, usageType, containerFqn, completionTargets);
	}

	@NotNull
	public static List<RbsQualifiedNameSymbolReference> createQualifiedNameReferences(@NotNull final PsiElement declaringElement,
			@NotNull final PsiElement nameElement,
			@NotNull final UsageType usageType,
			@NotNull final Fqn containerFqn,
			@NotNull final EnumSet<RbsQualifiedNameCompletionTarget> completionTargets) {
		// A trailing "::" is dropped, so an unfinished name like "A::" yields a single reference
		// for "A"; a name that is only "::" yields no references.
		final String text = StringUtil.trimEnd(nameElement.getText(), "::");
		if (text.isEmpty()) {
			return Collections.emptyList();
		}

		// Shifts ranges from name-element coordinates to declaring-element coordinates, because
		// references are attached to the declaring element.
		final int offset = nameElement.getTextOffset() - declaringElement.getTextOffset();
		// The start of the first segment skips a leading "::", then any whitespace, then one '_'
		// character.
		int from = text.startsWith("::") ? 2 : 0;
		from += StringUtil.findFirst(text.substring(from), CharFilter.NOT_WHITESPACE_FILTER);
		from += text.charAt(from) == '_' ? 1 : 0;
		int to = text.indexOf("::", from);

		final List<RbsQualifiedNameSymbolReference> result = new ArrayList<>();
		// The loop ends when no further "::" is found (to is -1) or when the separator sits right
		// at the segment start. Example "A::B::C": ranges [0,1) named "A" and [3,4) named "A::B";
		// the final segment starts at 6.
		while (to > from) {
			final TextRange range = TextRange.create(offset + from, offset + to);
			// Each name is the whole prefix up to the separator, not just the segment, with all
			// whitespace removed rather than only trimmed.
			final String name = StringUtil.strip(to >= 0 ? text.substring(0, to) : text, CharFilter.NOT_WHITESPACE_FILTER);

			result.add(createQualifiedNameReference(declaringElement,
					nameElement,
					range,
					RbsUsageTypes.USAGE_TYPE_NESTED_CONSTANT_ACCESS,
					containerFqn,
					name,
					completionTargets));

			// Jumps past the two-character separator and applies the same whitespace and '_'
			// skipping as for the first segment.
			from = to + 2;
			from += StringUtil.findFirst(text.substring(from), CharFilter.NOT_WHITESPACE_FILTER);
			from += text.charAt(from) == '_' ? 1 : 0;
			to = text.indexOf("::", from);
		}

		// The last segment runs to the end of the trimmed text and is named by the full qualified
		// name, e.g. [6,7) with "A::B::C".
		final TextRange range = TextRange.create(offset + from, offset + text.length());
		final String fullName = StringUtil.strip(text, CharFilter.NOT_WHITESPACE_FILTER);

		result.add(createQualifiedNameReference(declaringElement, nameElement, range, usageType, containerFqn, fullName, completionTargets));

		return result;
	}

	@NotNull
	private static RbsQualifiedNameSymbolReference createQualifiedNameReference(@NotNull final PsiElement declaringElement,
			@NotNull final PsiElement nameElement,
			@NotNull final TextRange range,
			@NotNull final UsageType usageType,
			@NotNull final Fqn containerFqn,
			@NotNull final String name,
			@NotNull final EnumSet<RbsQualifiedNameCompletionTarget> completionTargets) {
		// For a namespace element inside a known container, the name is prefixed with the
		// container's qualified name and resolved with no container; otherwise it is resolved
		// relative to the container.
		if (nameElement instanceof RbsNamespace && containerFqn != Fqn.INVALID) {
			return new RbsQualifiedNameSymbolReference(declaringElement,
			range,
			usageType,
			Fqn.INVALID,
			Fqn.concat(containerFqn, name).join(),
			completionTargets);
		}

		return new RbsQualifiedNameSymbolReference(declaringElement, range, usageType, containerFqn, name, completionTargets);
	}
}

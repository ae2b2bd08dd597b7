/*
 * Walks a type signature tree in pre-order: each default method first hands the node to
 * visitTypeSignature and then passes this same visitor into every child signature. An implementer
 * that overrides only visitTypeSignature therefore sees every node nested under the composite
 * kinds handled here. Overriding one of these methods without repeating its child loop stops the
 * descent below that node kind.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public interface RbsRecursiveTypeSignatureVisitor extends RbsTypeSignatureVisitor {
	@Override
	default void visitIntersectionTypeSignature(@NotNull RbsIntersectionTypeSignature signature) {
		visitTypeSignature(signature);
		for (final var signature1 : signature.getTypeSignatures()) {
			signature1.accept(RbsRecursiveTypeSignatureVisitor.this);
		}
	}

	@Override
	default void visitOptionalTypeSignature(@NotNull RbsOptionalTypeSignature signature) {
		visitTypeSignature(signature);
		signature.getTypeSignature().accept(RbsRecursiveTypeSignatureVisitor.this);
	}

	@Override
	default void visitProcTypeSignature(@NotNull RbsProcTypeSignature signature) {
		// The parent is reported before its children; for a proc the children follow in the order
		// parameter types, self, block, return type.
		visitTypeSignature(signature);
		for (final var parameter : signature.getParameters()) {
			parameter.getTypeSignature().accept(RbsRecursiveTypeSignatureVisitor.this);
		}
		// Self and block are skipped when null; the block is itself a proc, so its visit recurses
		// through this same method.
		ObjectUtils.consumeIfNotNull(signature.getSelfTypeSignature(), $it -> $it.accept(RbsRecursiveTypeSignatureVisitor.this));
		ObjectUtils.consumeIfNotNull(signature.getBlockTypeSignature(), $it -> $it.accept(RbsRecursiveTypeSignatureVisitor.this));
		signature.getReturnTypeSignature().accept(RbsRecursiveTypeSignatureVisitor.this);
	}

	@Override
	default void visitQualifiedNameTypeSignature(@NotNull RbsQualifiedNameTypeSignature signature) {
		visitTypeSignature(signature);
		// Only the type arguments are visited as children.
		for (final var parameter : signature.getTypeArgumentSignatures()) {
			parameter.accept(RbsRecursiveTypeSignatureVisitor.this);
		}
	}

	@Override
	default void visitRecordTypeSignature(@NotNull RbsRecordTypeSignature signature) {
		visitTypeSignature(signature);
		for (final var field : signature.getFields()) {
			// Only the second element of each field pair is passed to the visitor; the first is
			// not visited.
			field.second.accept(RbsRecursiveTypeSignatureVisitor.this);
		}
	}

	@Override
	default void visitSingletonTypeSignature(@NotNull RbsSingletonTypeSignature signature) {
		visitTypeSignature(signature);
		signature.getTypeSignature().accept(RbsRecursiveTypeSignatureVisitor.this);
	}

	@Override
	default void visitTupleTypeSignature(@NotNull RbsTupleTypeSignature signature) {
		visitTypeSignature(signature);
		for (final var signature1 : signature.getTypeSignatures()) {
			signature1.accept(RbsRecursiveTypeSignatureVisitor.this);
		}
	}

	@Override
	default void visitUnionTypeSignature(@NotNull RbsUnionTypeSignature signature) {
		visitTypeSignature(signature);
		for (final var signature1 : signature.getTypeSignatures()) {
			signature1.accept(RbsRecursiveTypeSignatureVisitor.this);
		}
	}
}

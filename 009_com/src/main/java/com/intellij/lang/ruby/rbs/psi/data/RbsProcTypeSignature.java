/*
 * Models an RBS proc type as an immutable value made of an ordered parameter list, an optional
 * self type, an optional nested proc used as the block type with a flag marking that block
 * optional, and a return type. Each Parameter pairs a ParameterType kind with an optional keyword
 * name, a type signature and an optional variable name. apply rebuilds the whole tree with a
 * transformation pushed into every nested signature. SERIALIZER and DESERIALIZER write and read
 * the fields in the same fixed order, so a change to one must be mirrored in the other. The
 * findParameter overloads search the parameter list by kind, by name, or by position among
 * parameters of the chosen kinds.
 */
package com.intellij.lang.ruby.rbs.psi.data;

import com.intellij.lang.ruby.rbs.psi.tree.RbsSerializationUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.IOException;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RbsProcTypeSignature implements RbsTypeSignature {
	@Override
	public void accept(@NotNull RbsTypeSignatureVisitor visitor) {
		// Double dispatch: the visitor receives the concrete type, so it can read parameters,
		// block and return type without casting.
		visitor.visitProcTypeSignature(this);
	}

	@Override
	public @NotNull RbsProcTypeSignature apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
		// fun is not invoked on this proc directly; each child's own apply decides how fun reaches
		// it, and the block flag is copied unchanged into the new instance.
		var parameters = ContainerUtil.map(myParameters, param -> param.apply(fun));
		var selfType = mySelfTypeSignature != null ? mySelfTypeSignature.apply(fun) : null;
		var blockType = myBlockTypeSignature != null ? myBlockTypeSignature.apply(fun) : null;
		var returnType = myReturnTypeSignature.apply(fun);
		return new RbsProcTypeSignature(parameters, selfType, blockType, myIsBlockOptional, returnType);
	}

	/**
	 * Immutable value compared by all four fields; equals and hashCode use the same fields, so
	 * parameters can serve as set or map keys.
	 */
	public static final class Parameter {
		private final @NotNull ParameterType myParameterType;
		/**
		 * Printed by toString only for the two non-rest keyword kinds; the shorter constructors
		 * leave it null.
		 */
		private final @Nullable String myKeywordName;
		private final @NotNull RbsTypeSignature myTypeSignature;
		private final @Nullable String myVariableName;

		public Parameter(@NotNull ParameterType type, @NotNull RbsTypeSignature typeSignature) {
			this(type, typeSignature, null);
		}

		public Parameter(@NotNull ParameterType type, @NotNull RbsTypeSignature typeSignature, @Nullable String variableName) {
			this(type, null, typeSignature, variableName);
		}

		/**
		 * No check ties keywordName to the kind, so a positional parameter built here with a
		 * keyword name would still report that name from getName.
		 */
		public Parameter(@NotNull ParameterType type,
						 @Nullable String keywordName,
						 @NotNull RbsTypeSignature typeSignature,
						 @Nullable String variableName) {
			myParameterType = type;
			myKeywordName = keywordName;
			myTypeSignature = typeSignature;
			myVariableName = variableName;
		}

		@Override
		public boolean equals(@Nullable Object obj) {
			if (this == obj) return true;
			if (obj == null || getClass() != obj.getClass()) return false;
			Parameter that = (Parameter)obj;
			return myParameterType.equals(that.myParameterType) &&
					Objects.equals(myKeywordName, that.myKeywordName) &&
					myTypeSignature.equals(that.myTypeSignature) &&
					Objects.equals(myVariableName, that.myVariableName);
		}

		public @Nullable String getKeywordName() {
			return myKeywordName;
		}

		public @Nullable String getName() {
			// The keyword name wins over the variable name: keyword "size" with variable "n" gives
			// "size"; when both are null the result is null.
			return (String)ObjectUtils.coalesce(myKeywordName, myVariableName);
		}

		public @NotNull ParameterType getParameterType() {
			return myParameterType;
		}

		public @NotNull RbsTypeSignature getTypeSignature() {
			return myTypeSignature;
		}

		@Override
		public int hashCode() {
			return Objects.hash(myParameterType, myKeywordName, myTypeSignature, myVariableName);
		}

		public boolean isKeyword() {
			// Rest kinds are excluded here, so a KEYWORD_REST parameter answers false; use
			// isKeywordRest for it.
			return myParameterType.isKeyword();
		}

		public boolean isKeywordRest() {
			return myParameterType == ParameterType.KEYWORD_REST;
		}

		public boolean isPositional() {
			return myParameterType.isPositional();
		}

		public boolean isPositionalRest() {
			return myParameterType == ParameterType.POSITIONAL_REST;
		}

		public boolean isRequired() {
			return myParameterType.isRequired();
		}

		@Override
		public @NotNull String toString() {
			// trim drops the trailing space left when the variable name is null, e.g.
			// KEYWORD_OPTIONAL with keyword "size" and type Integer prints "?size: Integer".
			return switch (myParameterType) {
				case POSITIONAL_REQUIRED -> String.format("%s %s", myTypeSignature, StringUtil.notNullize(myVariableName)).trim();
				case POSITIONAL_OPTIONAL -> String.format("?%s %s", myTypeSignature, StringUtil.notNullize(myVariableName)).trim();
				case POSITIONAL_REST -> String.format("*%s %s", myTypeSignature, StringUtil.notNullize(myVariableName)).trim();
				case KEYWORD_REQUIRED -> String.format("%s: %s %s", myKeywordName, myTypeSignature, StringUtil.notNullize(myVariableName)).trim();
				case KEYWORD_OPTIONAL -> String.format("?%s: %s %s", myKeywordName, myTypeSignature, StringUtil.notNullize(myVariableName)).trim();
				case KEYWORD_REST -> String.format("**%s %s", myTypeSignature, StringUtil.notNullize(myVariableName)).trim();
			};
		}

		/**
		 * Used only by the outer apply; kind and both names are kept and only the type is
		 * transformed.
		 */
		private @NotNull Parameter apply(@NotNull Function<RbsTypeSignature, RbsTypeSignature> fun) {
			return new Parameter(myParameterType, myKeywordName, myTypeSignature.apply(fun), myVariableName);
		}
	}

	public enum ParameterType {
		POSITIONAL_REQUIRED, POSITIONAL_OPTIONAL, POSITIONAL_REST, KEYWORD_REQUIRED, KEYWORD_OPTIONAL, KEYWORD_REST;

		/**
		 * Neither rest kind is in any of these sets, so isKeyword, isPositional and isRequired all
		 * return false for POSITIONAL_REST and KEYWORD_REST.
		 */
		public static final Set<@NotNull ParameterType>
				KEYWORD_TYPES = EnumSet.of(KEYWORD_OPTIONAL, KEYWORD_REQUIRED),
				POSITIONAL_TYPES = EnumSet.of(POSITIONAL_OPTIONAL, POSITIONAL_REQUIRED),
				REQUIRED_TYPES = EnumSet.of(POSITIONAL_REQUIRED, KEYWORD_REQUIRED);

		public boolean isKeyword() {
			return KEYWORD_TYPES.contains(this);
		}

		public boolean isPositional() {
			return POSITIONAL_TYPES.contains(this);
		}

		public boolean isRequired() {
			return REQUIRED_TYPES.contains(this);
		}
	}

	/**
	 * Returned by getTag for every instance of this class.
	 */
	static final int TAG = 7;

	static final @NotNull RbsTypeSignature.Serializer<RbsProcTypeSignature> SERIALIZER = (signature, dataStream) -> {
		// The list is written through RbsSerializationUtil and read back with its deserializeList
		// counterpart; per parameter the order is kind, keyword name, type, variable name.
		RbsSerializationUtil.serializeList(signature.myParameters, dataStream, (param, stream1) -> {
			// The kind is stored by its constant name and read back with valueOf, so renaming a
			// constant makes previously written data fail to load with IllegalArgumentException.
			stream1.writeName(param.myParameterType.name());
			stream1.writeName(param.myKeywordName);
			RbsTypeSignatureSerializationUtil.serialize(param.myTypeSignature, stream1);
			stream1.writeName(param.myVariableName);
		});
		// Self and block may be null here; the reading side uses deserializeNullable for exactly
		// these two entries.
		RbsTypeSignatureSerializationUtil.serialize(signature.mySelfTypeSignature, dataStream);
		RbsTypeSignatureSerializationUtil.serialize(signature.myBlockTypeSignature, dataStream);
		dataStream.writeBoolean(signature.myIsBlockOptional);
		RbsTypeSignatureSerializationUtil.serialize(signature.myReturnTypeSignature, dataStream);
	};

	static final @NotNull RbsTypeSignature.Deserializer<RbsProcTypeSignature> DESERIALIZER = dataStream -> {
		List<Parameter> parameters = RbsSerializationUtil.deserializeList(dataStream, stream -> {
			var parameterType = ParameterType.valueOf(stream.readNameString());
			var keywordName = stream.readNameString();
			var signature = RbsTypeSignatureSerializationUtil.deserialize(stream);
			var variableName = stream.readNameString();
			return new Parameter(parameterType, keywordName, signature, variableName);
		});
		var selfType = RbsTypeSignatureSerializationUtil.deserializeNullable(dataStream);
		// The cast relies on the block having been written from a field typed as
		// RbsProcTypeSignature.
		var blockType = (RbsProcTypeSignature)RbsTypeSignatureSerializationUtil.deserializeNullable(dataStream);
		var isBlockOptional = dataStream.readBoolean();
		// The return type is never null, so the non-nullable read is used, matching the order in
		// which SERIALIZER wrote it last.
		var returnType = RbsTypeSignatureSerializationUtil.deserialize(dataStream);
		return new RbsProcTypeSignature(parameters, selfType, blockType, isBlockOptional, returnType);
	};

	private final @NotNull List<Parameter> myParameters;
	private final @Nullable RbsTypeSignature mySelfTypeSignature;
	private final @Nullable RbsProcTypeSignature myBlockTypeSignature;
	private final boolean myIsBlockOptional;
	private final @NotNull RbsTypeSignature myReturnTypeSignature;

	public RbsProcTypeSignature(@NotNull List<Parameter> parameters, @NotNull RbsTypeSignature returnTypeSignature) {
		// Convenience form with no self type, no block and the block flag false.
		this(parameters, null, null, false, returnTypeSignature);
	}

	public RbsProcTypeSignature(@NotNull List<Parameter> parameters,
								@Nullable RbsTypeSignature selfTypeSignature,
								@Nullable RbsProcTypeSignature blockTypeSignature,
								boolean isBlockOptional,
								@NotNull RbsTypeSignature returnTypeSignature) {
		// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do not
		// reach this object, getParameters returns a list that rejects modification, and null
		// elements throw NullPointerException.
		myParameters = List.copyOf(parameters);
		mySelfTypeSignature = selfTypeSignature;
		myBlockTypeSignature = blockTypeSignature;
		myIsBlockOptional = isBlockOptional;
		myReturnTypeSignature = returnTypeSignature;
	}

	@Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		RbsProcTypeSignature that = (RbsProcTypeSignature)obj;
		return myParameters.equals(that.myParameters) &&
				Objects.equals(mySelfTypeSignature, that.mySelfTypeSignature) &&
				Objects.equals(myBlockTypeSignature, that.myBlockTypeSignature) &&
				myIsBlockOptional == that.myIsBlockOptional &&
				myReturnTypeSignature.equals(that.myReturnTypeSignature);
	}

	public @Nullable Parameter findParameter(@NotNull ParameterType parameterType) {
		return findParameter(EnumSet.of(parameterType));
	}

	/**
	 * Returns the first match in declaration order, or null when no parameter has one of the given
	 * kinds.
	 */
	public @Nullable Parameter findParameter(@NotNull Set<@NotNull ParameterType> parameterTypes) {
		return ContainerUtil.find(myParameters, parameter -> parameterTypes.contains(parameter.getParameterType()));
	}

	/**
	 * Names are compared through getName, so keyword parameters match on their keyword name and
	 * others on their variable name; a parameter with neither never matches.
	 */
	public @Nullable Parameter findParameter(@NotNull Set<@NotNull ParameterType> parameterTypes, @NotNull String name) {
		return ContainerUtil.find(myParameters, parameter -> {
			return parameterTypes.contains(parameter.getParameterType()) && name.equals(parameter.getName());
		});
	}

	/**
	 * The index counts only parameters of the given kinds: for (Integer, ?String, size: Integer)
	 * with POSITIONAL_TYPES, index 1 gives ?String and index 2 gives null because only two
	 * parameters pass the filter.
	 */
	public @Nullable Parameter findParameter(@NotNull Set<@NotNull ParameterType> parameterTypes, int index) {
		// A negative index returns null before any filtering.
		if (index < 0) return null;
		var actualParameters = ContainerUtil.filter(myParameters, parameter -> {
			return parameterTypes.contains(parameter.getParameterType());
		});
		return ContainerUtil.getOrElse(actualParameters, index, null);
	}

	public @Nullable RbsProcTypeSignature getBlockTypeSignature() {
		return myBlockTypeSignature;
	}

	public @NotNull List<Parameter> getParameters() {
		return myParameters;
	}

	public @NotNull RbsTypeSignature getReturnTypeSignature() {
		return myReturnTypeSignature;
	}

	public @Nullable RbsTypeSignature getSelfTypeSignature() {
		return mySelfTypeSignature;
	}

	@Override
	public int getTag() {
		return TAG;
	}

	@Override
	public int hashCode() {
		return Objects.hash(myParameters, mySelfTypeSignature, myBlockTypeSignature, myIsBlockOptional, myReturnTypeSignature);
	}

	public boolean isBlockOptional() {
		return myIsBlockOptional;
	}

	@Override
	public String toString() {
		// With no self type and no block the template leaves extra spaces, which
		// collapseWhiteSpace reduces, e.g. parameters Integer and ?String returning void print as
		// "^(Integer, ?String) -> void".
		String self = mySelfTypeSignature != null ?
				"[self: %s]".formatted(mySelfTypeSignature) : "";
		String block = myBlockTypeSignature != null ?
				"%s{ %s }".formatted(myIsBlockOptional ? "?" : "", myBlockTypeSignature) : "";
		return StringUtil.collapseWhiteSpace("^(%s) %s %s -> %s".formatted(StringUtil.join(myParameters, ", "), self, block, myReturnTypeSignature));
	}
}

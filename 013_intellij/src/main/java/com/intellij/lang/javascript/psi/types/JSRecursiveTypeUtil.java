/*
 * Keeps type comparisons that call back into each other from recursing forever, by recording in a
 * ProcessingContext which (typeId1, typeId2) pairs are being compared right now. A computation
 * runs only if its pair is not already recorded. Otherwise the caller's default value comes back
 * at once. A pair is added before the computation and removed in a finally block, so it stays
 * recorded only while its own computation runs. isRecursiveComparison reads the same map without
 * changing it.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * (Reentrancy safe) JSType.isEquivalentTo(...)/isAssignableType(..) operations can loop.
 * To prevent such loops the pairs of type ids being compared are stored in the context under OUR_ALREADY_COMPARED_TYPES_KEY
 * to "lock" these methods for ping/pong invocations.
 */
public class JSRecursiveTypeUtil
{
	/**
	 * Maps a first type id to the set of second ids it is being compared with. The map is created
	 * on the first comparison made in a context.
	 */
	static final Key<Map<Object, Set<Object>>> OUR_ALREADY_COMPARED_TYPES_KEY = Key.create("already.compared.types");

	public static <T> T computeWithRecursiveTypes(@NotNull JSType type1,
												  @NotNull JSType type2,
												  @NotNull ProcessingContext context,
												  @NotNull Computation<T> computation,
												  T defaultValue)
	{
		return computeWithRecursiveTypes(type1.getTypeId(), type2.getTypeId(), context, computation, defaultValue);
	}

	public static <T> T computeWithRecursiveTypes(@Nullable String typeId1,
												  @Nullable String typeId2,
												  @NotNull ProcessingContext context,
												  @NotNull Computation<T> computation,
												  T defaultValue)
	{
		// Example: comparing A with B leads back to comparing A with B. The inner call sees the
		// pair already recorded and returns defaultValue instead of looping.
		if(!startRecursiveTypesComparison(typeId1, typeId2, context))
		{
			return defaultValue;
		}

		try
		{
			return computation.compute(context);
		}
		finally
		{
			// This runs even when the computation throws. Otherwise the pair would stay recorded,
			// and every later comparison of the same pair in this context would wrongly get
			// defaultValue.
			endRecursiveTypesComparison(typeId1, typeId2, context);
		}
	}

	/**
	 * Returns true after recording a new pair, and false if the pair was already recorded. Order
	 * counts: (A, B) and (B, A) are separate entries.
	 */
	private static boolean startRecursiveTypesComparison(@Nullable String typeId1,
														 @Nullable String typeId2,
														 @NotNull ProcessingContext context)
	{
		// This may throw before anything is recorded, so nothing needs releasing.
		ProgressIndicatorProvider.checkCanceled();

		Map<Object, Set<Object>> alreadyComparedTypes = context.get(OUR_ALREADY_COMPARED_TYPES_KEY);
		if(alreadyComparedTypes == null)
		{
			alreadyComparedTypes = new THashMap<Object, Set<Object>>();
			context.put(OUR_ALREADY_COMPARED_TYPES_KEY, alreadyComparedTypes);
		}

		Set<Object> typesComparedToThis = alreadyComparedTypes.get(typeId1);
		if(typesComparedToThis == null)
		{
			typesComparedToThis = new THashSet<Object>();
			typesComparedToThis.add(typeId2);

			alreadyComparedTypes.put(typeId1, typesComparedToThis);
			return true;
		}

		// Set.add returns false when typeId2 is already present, which is the signal of a repeated
		// comparison.
		return typesComparedToThis.add(typeId2);
	}

	private static void endRecursiveTypesComparison(@Nullable String typeId1,
													String typeId2,
													@NotNull ProcessingContext context)
	{
		Map<Object, Set<Object>> alreadyComparedTypes = context.get(OUR_ALREADY_COMPARED_TYPES_KEY);
		if(alreadyComparedTypes == null)
		{
			return;
		}

		Set<Object> elementQNames = alreadyComparedTypes.get(typeId1);
		if(elementQNames != null)
		{
			elementQNames.remove(typeId2);
			// Dropping the empty set keeps the map from growing with ids that are no longer being
			// compared.
			if(elementQNames.isEmpty())
			{
				alreadyComparedTypes.remove(typeId1);
			}
		}
	}

	public static <T> T computeRecursivelyOrNot(@Nullable String typeId1,
												@Nullable String typeId2,
												@NotNull ProcessingContext context,
												@NotNull Computation<T> computation,
												T defaultValue,
												boolean skipRecursionCheck)
	{
		// With the check skipped, the pair is never recorded, so nested calls cannot detect this
		// comparison.
		if(!skipRecursionCheck)
		{
			return computeWithRecursiveTypes(typeId1, typeId2, context, computation, defaultValue);
		}
		else
		{
			return computation.compute(context);
		}
	}

	/**
	 * Only looks at the recorded state. The lhs id is the map key, so the argument order must
	 * match the order used when the pair was recorded.
	 */
	public static boolean isRecursiveComparison(@NotNull JSType lhsType, @NotNull JSType elementJSType, @NotNull ProcessingContext context)
	{
		Map<Object, Set<Object>> alreadyComparedTypes = context.get(OUR_ALREADY_COMPARED_TYPES_KEY);
		if(alreadyComparedTypes == null) // very early stage
		{
			return false;
		}

		Set<Object> typesComparedToThis = alreadyComparedTypes.get(lhsType.getTypeId());
		return typesComparedToThis != null && typesComparedToThis.contains(elementJSType.getTypeId());
	}

	/**
	 * The computation gets the same context, so any nested guarded calls share one map.
	 */
	public interface Computation <T>
	{
		T compute(ProcessingContext context);
	}
}

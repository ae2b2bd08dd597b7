/*
 * Ranks JavaScript completion items by a pair of numbers, a priority value and a proximity value,
 * stored on each constant. The static helpers map facts about a candidate, such as how deeply its
 * declaration is nested, how it matched and whether it matches a referenced parameter name, to one
 * of these constants. A higher pair means the candidate is closer to the completion site or a
 * better match.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JSLookupPriority {
  LOWEST_PRIORITY(0,0),
  NO_RELEVANT_SMARTNESS_PRIORITY(1,0),   // proximity 0
  RELEVANT_SMARTNESS_PRIORITY(1,1),      // proximity 1
  NO_RELEVANT_NO_SMARTNESS_PRIORITY(1,2), // proximity 2

  NON_CONTEXT_KEYWORDS_PRIORITY(5,0),
  RELEVANT_NO_SMARTNESS_PRIORITY(5,1),
  TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES(5,2),
  CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY(5,3),
  KEYWORDS_PRIORITY(5,4),                // proximity 4
  MAX_PRIORITY(5,5),
  NEIGHBOUR_REFERENCES_PRIORITY(5,6),

  SMART_MATCHED_PARAMETER_NAME(8,0),

  /**
   * Proximity falls as nesting grows: level 1 gives 99, level 5 gives 95, and every deeper level
   * gives 94.
   */
  NESTING_LEVEL_REST(99,94),
  NESTING_LEVEL_5(99,95),
  NESTING_LEVEL_4(99,96),
  NESTING_LEVEL_3(99,97),
  NESTING_LEVEL_2(99,98),
  NESTING_LEVEL_1(99,99),

  LOCAL_SCOPE_MAX_PRIORITY_EXOTIC(100,0),
  LOCAL_SCOPE_MAX_PRIORITY(101,0),
  /**
   * These three share the pair (102, 0), so their values are equal though they stay distinct
   * constants in declaration order.
   */
  SMART_KEYWORDS_PRIORITY(102, 0),
  SMART_PRIORITY(102,0),
  MATCHED_PARAMETER_NAME(102, 0),

  MATCHED_TYPE_PRIORITY(103,0);


  /**
   * Integer key named `js.explicit.proximity.key` for attaching an explicit proximity value.
   */
  public static final Key<Integer> EXPLICIT_PROXIMITY_KEY = Key.create("js.explicit.proximity.key");

  private final int myPriority;
  private final int myProximity;

  JSLookupPriority(final int priority, final int proximity) {
    myPriority = priority;
    myProximity = proximity;
  }

  @NotNull
  public static JSLookupPriority getSameFileValue(final boolean matchesReferencedParameterName, final int nestingLevel) {
    // A parameter-name match wins over any nesting level.
    if (matchesReferencedParameterName) return MATCHED_PARAMETER_NAME;
    // A negative nesting level gives the low pair (1, 2) instead of a nesting constant.
    if (nestingLevel < 0) {
      return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
    }

    return getNestingLevelPriority(nestingLevel);
  }

  @NotNull
  public static JSLookupPriority getNestingLevelPriority(int nestingLevel) {
    // Level 0 gives LOCAL_SCOPE_MAX_PRIORITY (101, 0); for example level 7 falls to
    // NESTING_LEVEL_REST (99, 94).
    if (nestingLevel == 0) return LOCAL_SCOPE_MAX_PRIORITY;
    else if (nestingLevel == 1) return NESTING_LEVEL_1;
    else if (nestingLevel == 2) return NESTING_LEVEL_2;
    else if (nestingLevel == 3) return NESTING_LEVEL_3;
    else if (nestingLevel == 4) return NESTING_LEVEL_4;
    else if (nestingLevel == 5) return NESTING_LEVEL_5;
    else return NESTING_LEVEL_REST;
  }

  @NotNull
  public static JSLookupPriority getLookupPriority(@Nullable BaseJSSymbolProcessor.MatchType matchType, boolean fromRelevantFileOrDirectory, final boolean hasSomeSmartnessAvailable) {
    // A complete match wins whatever the other flags; a null match type falls through to the
    // smartness branches.
    if (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE) {
      return LOCAL_SCOPE_MAX_PRIORITY;
    } else if (hasSomeSmartnessAvailable) {
      return fromRelevantFileOrDirectory ? RELEVANT_SMARTNESS_PRIORITY : NO_RELEVANT_SMARTNESS_PRIORITY;
    } else return fromRelevantFileOrDirectory ? RELEVANT_NO_SMARTNESS_PRIORITY : NO_RELEVANT_NO_SMARTNESS_PRIORITY;
  }

  public static JSLookupPriority getSameTypeValue(final boolean matchesReferencedParameterName, final BaseJSSymbolProcessor.MatchType matchType, final int nestingLevel) {
    // A parameter-name match only counts when the match type is COMPLETE or COMPLETE_WITH_CONTEXT.
    if (matchesReferencedParameterName && (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT || matchType == BaseJSSymbolProcessor.MatchType.COMPLETE)) {
      return MATCHED_PARAMETER_NAME;
    }

    if (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT || matchType == BaseJSSymbolProcessor.MatchType.COMPLETE)  {
      return getNestingLevelPriority(nestingLevel);
    } else {
      // A null or any other match type gives (1, 2) even when the parameter name matches.
      return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
    }
  }

  public static JSLookupPriority getSmartVariantPriority(final boolean matchesReferencedParameterName) {
    // A parameter-name match gives (8, 0), above MAX_PRIORITY's (5, 5).
    if (matchesReferencedParameterName) return SMART_MATCHED_PARAMETER_NAME;
    return MAX_PRIORITY;
  }

  public int getPriorityValue() {
    return myPriority;
  }

  public int getProximityValue() {
    return myProximity;
  }
}

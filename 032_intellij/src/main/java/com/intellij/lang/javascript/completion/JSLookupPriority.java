/*
 * Integer priorities for JavaScript completion entries, where a higher value ranks earlier, plus
 * helpers that derive a priority from match details. Some constants share values: SMART_PRIORITY
 * and SMART_KEYWORDS_PRIORITY are both 101, and CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY and
 * KEYWORDS_PRIORITY are both 6.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;

public class JSLookupPriority {
  public static final int SMART_PRIORITY = 101;
  public static final int SMART_KEYWORDS_PRIORITY = 101;
  public static final int LOCAL_SCOPE_MAX_PRIORITY = 100;
  public static final int NEIGHBOUR_REFERENCES_PRIORITY = 8;
  public static final int MAX_PRIORITY = 7;
  public static final int CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY = 6;
  public static final int KEYWORDS_PRIORITY = 6;
  public static final int TOP_LEVEL_SYMBOLS_FROM_OTHER_FILES = 5;
  public static final int RELEVANT_NO_SMARTNESS_PRIORITY = 4;
  public static final int NON_CONTEXT_KEYWORDS_PRIORITY = 3;
  public static final int NO_RELEVANT_NO_SMARTNESS_PRIORITY = 2;
  public static final int RELEVANT_SMARTNESS_PRIORITY = 1;
  public static final int NO_RELEVANT_SMARTNESS_PRIORITY = 0;

  /**
   * A parameter-name match gives 101 and a negative nesting level gives 2. Otherwise the result is
   * 100 minus nesting with a floor of 7, so nesting 3 gives 97 and nesting 120 gives 7.
   */
  public static int getSameFileValue(final boolean matchesReferencedParameterName, int nestingLevel) {
    if (matchesReferencedParameterName) return SMART_PRIORITY;

    if (nestingLevel < 0) return NO_RELEVANT_NO_SMARTNESS_PRIORITY;

    int referenceBonus = LOCAL_SCOPE_MAX_PRIORITY - nestingLevel;
    return Math.max(MAX_PRIORITY, referenceBonus);
  }

  /**
   * A COMPLETE match gives 100. Otherwise the two flags pick one of four values. Relevant without
   * smartness gives 4, which ranks above relevant with smartness at 1. A null flag matches no
   * branch and gives 2.
   */
  public static int getValue(final BaseJSSymbolProcessor.MatchType matchType,
                             final Boolean fromRelevantFileOrDirectory,
                             final Boolean hasSomeSmartnessAvailable) {
    if (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE) {
      return LOCAL_SCOPE_MAX_PRIORITY;
    }

    if (Boolean.TRUE.equals(fromRelevantFileOrDirectory) && Boolean.FALSE.equals(hasSomeSmartnessAvailable)) {
      return RELEVANT_NO_SMARTNESS_PRIORITY;
    }
    else if (Boolean.FALSE.equals(fromRelevantFileOrDirectory) && Boolean.FALSE.equals(hasSomeSmartnessAvailable)) {
      return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
    }
    else if (Boolean.TRUE.equals(fromRelevantFileOrDirectory) && Boolean.TRUE.equals(hasSomeSmartnessAvailable)) {
      return RELEVANT_SMARTNESS_PRIORITY;
    }
    else if (Boolean.FALSE.equals(fromRelevantFileOrDirectory) && Boolean.TRUE.equals(hasSomeSmartnessAvailable)) {
      return NO_RELEVANT_SMARTNESS_PRIORITY;
    }
    
    return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
  }

  /**
   * A parameter-name match with a COMPLETE or COMPLETE_WITH_CONTEXT match gives 101, and any other
   * match type gives 2. Otherwise the result is 100 minus nesting with no floor, so nesting 2
   * gives 98 and nesting 105 gives -5.
   */
  public static int getSameTypeValue(final boolean matchesReferencedParameterName, final BaseJSSymbolProcessor.MatchType matchType,
                                     int nestingLevel) {
    if (matchesReferencedParameterName && (matchType == BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT ||
                                           matchType == BaseJSSymbolProcessor.MatchType.COMPLETE)) {
      return SMART_PRIORITY;
    }

    if (matchType != BaseJSSymbolProcessor.MatchType.COMPLETE_WITH_CONTEXT && matchType != BaseJSSymbolProcessor.MatchType.COMPLETE) {
      return NO_RELEVANT_NO_SMARTNESS_PRIORITY;
    }

    return LOCAL_SCOPE_MAX_PRIORITY - nestingLevel;
  }

  /**
   * A parameter-name match gives 8, otherwise 7.
   */
  public static int getSmartVariantPriority(boolean matchesReferencedParameterName) {
    return matchesReferencedParameterName ? NEIGHBOUR_REFERENCES_PRIORITY : MAX_PRIORITY;
  }
}

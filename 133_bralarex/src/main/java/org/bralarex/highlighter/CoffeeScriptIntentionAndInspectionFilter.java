/*
 * Tells the JavaScript highlighting layer which inspections may run on CoffeeScript: every
 * intention is refused, and an inspection is accepted only when its short name matches a fixed
 * allow-list. The list mixes CoffeeScript-specific inspections, a few JavaScript ones and spell
 * checking, with most names derived from inspection class names and two given as literal strings.
 */
package org.bralarex.highlighter;

import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.lang.javascript.highlighting.IntentionAndInspectionFilter;
import com.intellij.lang.javascript.inspections.JSUnresolvedVariableInspection;
import com.intellij.spellchecker.inspections.SpellCheckingInspection;
import com.ixretro.inspectjs.confusing.PointlessArithmeticExpressionJSInspection;

import org.bralarex.codeinsight.inspections.CoffeeScriptArgumentsOutsideFunctionInspection;
import org.bralarex.codeinsight.inspections.CoffeeScriptFunctionSignaturesInspection;
import org.bralarex.codeinsight.inspections.CoffeeScriptInfiniteLoopInspection;
import org.bralarex.codeinsight.inspections.CoffeeScriptLiteralNotFunctionInspection;
import org.bralarex.codeinsight.inspections.CoffeeScriptSillyAssignmentInspection;
import org.bralarex.codeinsight.inspections.CoffeeScriptUnusedLocalSymbolsInspection;
import org.jetbrains.annotations.NotNull;

public class CoffeeScriptIntentionAndInspectionFilter extends IntentionAndInspectionFilter {

  @Override
  public boolean isSupportedIntention(@NotNull Class clazz) {
    // Every intention class is refused, whatever is passed in.
    return false;
  }

  @Override
  public boolean isSupportedInspection(String shortName) {
    return checkIfInspectionSupported(shortName);
  }

  /**
   * A short-circuit chain of exact, case-sensitive comparisons; a null shortName throws
   * NullPointerException at the first equals.
   */
  private static boolean checkIfInspectionSupported(final String shortName) {
    // Most entries turn a class's simple name into its short name through getShortName, so
    // renaming one of these classes changes the accepted name. The spell-checking entry instead
    // compares against the simple name unchanged, and one entry passes a literal through
    // getShortName.
    return shortName.equals(InspectionProfileEntry.getShortName(CoffeeScriptFunctionSignaturesInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(PointlessArithmeticExpressionJSInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(CoffeeScriptUnusedLocalSymbolsInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(CoffeeScriptInfiniteLoopInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(CoffeeScriptSillyAssignmentInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(CoffeeScriptLiteralNotFunctionInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(JSUnresolvedVariableInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName(CoffeeScriptArgumentsOutsideFunctionInspection.class.getSimpleName())) ||
        shortName.equals(InspectionProfileEntry.getShortName("ActionCableChannelNotFound")) ||
        shortName.equals("NodeJsCodingAssistanceForCoreModules") ||
        shortName.equals(SpellCheckingInspection.class.getSimpleName());
  }
}

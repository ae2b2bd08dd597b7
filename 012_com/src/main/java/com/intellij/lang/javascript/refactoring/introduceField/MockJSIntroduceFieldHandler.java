/*
 * Introduce-field handler for tests that replaces user interaction with values fixed in the
 * constructor: field name, replace-all flag, access type and initialization place. The dialog path
 * checks that the fixed place is among the places computed as available, and the inplace path
 * offers every place. Both build settings through createSettings. The type text is null when only
 * part of an expression is replaced and otherwise comes from the selected expression. Occurrence
 * selection always answers ALL.
 */
package com.intellij.lang.javascript.refactoring.introduceField;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.refactoring.introduce.BaseIntroduceSettings;
import com.intellij.lang.javascript.refactoring.introduce.JSIntroducedExpressionUtil;
import com.intellij.lang.javascript.refactoring.introduceVariable.InplaceSettings;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.introduce.inplace.OccurrencesChooser;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class MockJSIntroduceFieldHandler extends JSIntroduceFieldHandler {

  /**
   * These final fields are the fixed answers that every settings object built by this handler
   * returns.
   */
  private final String varName;
  private final String[] varNameCandidates;
  private final boolean replaceAll;
  private final JSAttributeList.AccessType accessType;
  private final JSIntroduceFieldSettings.InitializationPlace initializationPlace;

  public MockJSIntroduceFieldHandler(String varName,
                                     boolean replaceAll,
                                     JSAttributeList.AccessType accessType, JSIntroduceFieldSettings.InitializationPlace initializationPlace) {
    this.varName = varName;
    // A one-element array, so the inplace path suggests only the configured name.
    varNameCandidates = new String[]{varName};
    this.replaceAll = replaceAll;
    this.accessType = accessType;
    this.initializationPlace = initializationPlace;
  }

  /**
   * Unlike getSettings, this path reports every InitializationPlace value as available. It does
   * not check the configured place, which the settings still return as is.
   */
  public InplaceSettings<BaseIntroduceSettings> getInplaceSettings(Pair<JSExpression, TextRange> expr,
                                                                   JSExpression[] occurrences,
                                                                   PsiElement scope,
                                                                   OccurrencesChooser.ReplaceChoice choice) {
    // When only part of an expression is replaced, the type is left null instead of being taken
    // from the expression.
    final String typeText = JSIntroducedExpressionUtil.willReplacePartOfExpression(expr)
                            ? null
                            : JSFieldInplaceIntroducer.getFieldType(expr.first);
    return new InplaceSettings<BaseIntroduceSettings>() {
      public String[] getSuggestedNames() {
        return varNameCandidates;
      }

      @Override
      public BaseIntroduceSettings getSettings() {
        return createSettings(EnumSet.allOf(JSIntroduceFieldSettings.InitializationPlace.class), typeText);
      }
    };
  }

  @Override
  protected JSIntroduceFieldSettings getSettings(Project project,
                                                 Editor editor,
                                                 final Pair<JSExpression, TextRange> expressionDescriptor,
                                                 JSExpression[] occurrences,
                                                 PsiElement scope) {
    final Collection<JSIntroduceFieldSettings.InitializationPlace> places =
      calculateAvailableInitializationPlaces(expressionDescriptor, occurrences);
    // Fails before any settings are built if the configured place is not available for this
    // expression. The message names the requested place and the available ones, joined by a comma
    // and a space.
    if (!places.contains(initializationPlace)) {
      throw new RuntimeException(String.format("Provided initialization place [%s] is not available. Available places: %s",
                                               initializationPlace,
                                               StringUtil.join(places, place -> place.toString(), ", ")));
    }

    final String typeText = JSIntroducedExpressionUtil.willReplacePartOfExpression(expressionDescriptor)
                            ? null
                            : JSFieldInplaceIntroducer.getFieldType(expressionDescriptor.first);

    // The settings list only the computed available places, so the configured place is known to be
    // among them.
    return createSettings(places, typeText);
  }

  protected void chooseOccurrencesToReplace(Editor editor,
                                            Map<OccurrencesChooser.ReplaceChoice, List<JSExpression>> occurrencesMap,
                                            Consumer<? super OccurrencesChooser.ReplaceChoice> callback) {
    // Always picks ALL, whatever occurrences the map holds, and calls the callback right away.
    callback.accept(OccurrencesChooser.ReplaceChoice.ALL);
  }

  /**
   * A new settings object on each call. Only the place collection and the type text vary between
   * calls; everything else comes from the handler's final fields.
   */
  @NotNull
  private JSIntroduceFieldSettings createSettings(final Collection<JSIntroduceFieldSettings.InitializationPlace> places,
                                                  final String typeText) {
    return new JSIntroduceFieldSettings() {
      public String getVariableName() {
        return varName;
      }

      public String getVariableType() {
        return typeText;
      }

      public boolean isReplaceAllOccurrences() {
        return replaceAll;
      }

      public JSAttributeList.AccessType getAccessType() {
        return accessType;
      }

      public JSIntroduceFieldSettings.InitializationPlace getInitializationPlace() {
        return initializationPlace;
      }

      public Collection<JSIntroduceFieldSettings.InitializationPlace> getAllPlaces() {
        // Returns the collection it was given, not a copy.
        return places;
      }

      public boolean isMakeReadonly() {
        // Fixed to false, so fields introduced by this handler are never made read-only.
        return false;
      }
    };
  }
}

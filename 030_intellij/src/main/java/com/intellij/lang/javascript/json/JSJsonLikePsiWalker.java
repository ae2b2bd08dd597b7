/*
 * Lets JSON-schema support treat JavaScript object and array literals like JSON documents. Its
 * main job is findPosition, which climbs from an element to the nearest boundary (file, embedded
 * content, statement, argument list, variable, or an assignment used as a statement). On the way
 * it records array indexes and property names, then reverses them into a root-first path. The
 * other methods answer caret-position questions for schema completion and checks: whether an
 * element is a name, which enclosing node to check, and whether a property follows without a
 * comma.
 */
package com.intellij.lang.javascript.json;

import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSCommaExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.jsonSchema.impl.JsonLikePsiWalker;
import com.jetbrains.jsonSchema.impl.JsonPropertyAdapter;
import com.jetbrains.jsonSchema.impl.JsonSchemaWalker;
import com.jetbrains.jsonSchema.impl.JsonValueAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides JS walker to walk JSON object PSI trees.
 */
public class JSJsonLikePsiWalker implements JsonLikePsiWalker {
  @Override
  public boolean handles(@NotNull final PsiElement element) {
    // Leaf tokens are accepted only when their direct parent is a JS element.
    return element instanceof JSElement ||
           element instanceof LeafPsiElement && element.getParent() instanceof JSElement;
  }

  @Override
  public boolean isName(final PsiElement checkable) {
    final PsiElement parent = checkable.getParent();
    // A token sitting directly in an object literal counts as a name, as when a property is being
    // typed and has no property node yet.
    if (parent instanceof JSObjectLiteralExpression) return true;
    if (parent instanceof JSProperty) {
      return PsiTreeUtil.isAncestor(((JSProperty)parent).getNameIdentifier(), checkable, false);
    }
    return false;
  }

  @Override
  public boolean isPropertyWithValue(@NotNull final PsiElement element) {
    return element instanceof JSProperty && ((JSProperty)element).getValue() != null;
  }

  @Override
  public boolean isNameQuoted() {
    return false;
  }

  @Nullable
  @Override
  public PsiElement goUpToCheckable(@NotNull PsiElement element) {
    PsiElement curr = element;
    // Returns the element itself or its nearest expression or property ancestor. The climb stops
    // at a file or embedded content, and null is returned if nothing is found before that.
    while (curr != null && !(curr instanceof PsiFile) && !(curr instanceof JSEmbeddedContent)) {
      if (curr instanceof JSExpression || curr instanceof JSProperty) return curr;
      curr = curr.getParent();
    }
    return null;
  }

  @Nullable
  @Override
  public List<JsonSchemaWalker.Step> findPosition(@NotNull final PsiElement element,
                                                  final boolean isName,
                                                  final boolean forceLastTransition) {
    PsiElement top = null;
    final List<JsonSchemaWalker.Step> position = new ArrayList<>();
    // A value position gets a trailing value step; after the final reverse this step ends up last.
    if (!isName) position.add(new JsonSchemaWalker.Step(JsonSchemaWalker.StateType._value, null));
    PsiElement curr = element;
    // Example: for 1 in {a: [{b: 1}]}, isName false and forceLastTransition false. The walk skips
    // b because its property holds the element itself, records array index 0, then records
    // property a. Reversed, this gives object a, array 0, value.
    while (!breakCondition(curr)) {
      final PsiElement was = curr;
      top = curr;
      curr = curr.getParent();
      if (curr instanceof JSArrayLiteralExpression) {
        final JSArrayLiteralExpression literal = (JSArrayLiteralExpression)curr;
        final JSExpression[] expressions = literal.getExpressions();
        int idx = -1;
        for (int i = 0; i < expressions.length; i++) {
          JSExpression value = expressions[i];
          // The index stays -1 if the child is not among the array's expressions.
          if (value.equals(was)) {
            idx = i;
            break;
          }
        }
        position.add(new JsonSchemaWalker.Step(JsonSchemaWalker.StateType._array, new JsonSchemaWalker.ArrayTransition(idx)));
        continue;
      }
      if (curr instanceof JSProperty) {
        final String name = StringUtil.notNullize(((JSProperty)curr).getName());
        top = curr;
        // Jumps past the property to its object so the next round starts from the object. A
        // property outside an object literal makes the whole position unknown (null).
        curr = curr.getParent();
        if (!(curr instanceof JSObjectLiteralExpression)) return null;
        if (was == element && !forceLastTransition) {
          continue;
        }
        position.add(new JsonSchemaWalker.Step(JsonSchemaWalker.StateType._object, new JsonSchemaWalker.PropertyTransition(name)));
        continue;
      }
      // Reached when the start element is itself a property.
      if (curr instanceof JSObjectLiteralExpression && was instanceof JSProperty) {
        if (was == element && !forceLastTransition) {
          continue;
        }
        final String name = StringUtil.notNullize(((JSProperty)was).getName());
        position.add(new JsonSchemaWalker.Step(JsonSchemaWalker.StateType._object, new JsonSchemaWalker.PropertyTransition(name)));
        continue;
      }
      // Any other parent ends the walk with null unless it is a boundary.
      if (breakCondition(curr)) break;
      return null;
    }
    Collections.reverse(position);
    return checkImmediateParent(top, curr) ? position : null;
  }

  private static boolean breakCondition(PsiElement curr) {
    return curr instanceof PsiFile ||
           curr instanceof JSEmbeddedContent ||
           curr instanceof JSStatement ||
           curr instanceof JSArgumentList ||
           curr instanceof JSVariable ||
           curr instanceof JSAssignmentExpression &&
           (curr.getParent() instanceof JSStatement ||
            curr instanceof JSCommaExpression);
  }

  private static boolean checkImmediateParent(final PsiElement top, final PsiElement curr) {
    return true;
  }

  @Override
  public boolean isTopJsonElement(@NotNull PsiElement element) {
    return breakCondition(element);
  }

  @Nullable
  @Override
  public JsonValueAdapter createValueAdapter(@NotNull PsiElement element) {
    return element instanceof JSExpression ? JSJsonPropertyAdapter.createValueAdapterByType((JSExpression)element) : null;
  }

  @Override
  public boolean hasPropertiesBehindAndNoComma(@NotNull PsiElement element) {
    final PsiElement property = element instanceof JSProperty ? element : PsiTreeUtil.getParentOfType(element, JSProperty.class);
    PsiElement curr = property;
    // Scans forward from the enclosing property for a comma token. With no comma, the offset stays
    // at MAX_VALUE so any later property counts as lacking one.
    while (curr != null && curr.getNode().getElementType() != JSTokenTypes.COMMA) {
      curr = curr.getNextSibling();
    }
    final int commaOffset = curr == null ? Integer.MAX_VALUE : curr.getTextRange().getStartOffset();

    final int offset = element.getTextRange().getStartOffset();
    final JSObjectLiteralExpression object = (JSObjectLiteralExpression) PsiTreeUtil.getParentOfType(element, JSObjectLiteralExpression.class);
    if (object != null) {
      // Takes the first property starting at or after the element that does not contain it.
      // Example: {a: 1 b: 2} gives true, while {a: 1, b: 2} gives false because b starts after the
      // comma.
      for (JSProperty property1 : object.getProperties()) {
        final int pOffset = property1.getTextRange().getStartOffset();
        if (pOffset >= offset && !PsiTreeUtil.isAncestor(property1, element, false)) {
          return pOffset < commaOffset;
        }
      }
    }
    return false;
  }

  @Override
  public Set<String> getPropertyNamesOfParentObject(@NotNull PsiElement element) {
    final JSObjectLiteralExpression object = (JSObjectLiteralExpression) PsiTreeUtil.getParentOfType(element, JSObjectLiteralExpression.class);
    if (object != null) {
      // Properties without a name are skipped, and quotes are stripped so that "x" and x give the
      // same entry.
      return Arrays.stream(object.getProperties())
        .filter(p -> p != null && p.getName() != null)
        .map(p -> StringUtil.unquoteString(p.getName())).collect(Collectors.toSet());
    } else {
      return Collections.emptySet();
    }
  }

  @Nullable
  @Override
  public JsonPropertyAdapter getParentPropertyAdapter(@NotNull final PsiElement element) {
    // With strict set to false, a property passed in directly is used itself.
    final JSProperty property = (JSProperty)PsiTreeUtil.getParentOfType(element, JSProperty.class, false);
    return property == null ? null : new JSJsonPropertyAdapter(property);
  }
}

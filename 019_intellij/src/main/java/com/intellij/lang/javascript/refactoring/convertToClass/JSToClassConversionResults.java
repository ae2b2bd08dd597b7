/*
 * Records what happened while turning a constructor function into a class: each property
 * definition with its kind (get, set or value), plus static declarations and usages that were not
 * converted. isDuplicate is called per definition, filterDuplicates then prunes the stored map
 * down to names that really clash, and previewDuplicates runs the same pruning on a copy to list
 * the clashing usages without touching the stored ones.
 */
package com.intellij.lang.javascript.refactoring.convertToClass;

import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.openapi.util.Pair;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JSToClassConversionResults {
  /**
   * Every recorded definition usage per property name; filterDuplicates prunes this map in place.
   */
  private final MultiMap<String, UsageInfo> myDuplicateProperties = new MultiMap<>();
  /**
   * Kinds recorded per name, kept parallel to myDuplicateProperties by isDuplicate.
   */
  private final MultiMap<String, PropertyDefinitionType> myPropertyDefinitionTypes = new MultiMap<>();
  private final List<UsageInfo> myNotConvertedStaticDeclarations = new ArrayList<>();
  private final List<UsageInfo> myNotConvertedUsages = new ArrayList<>();

  /**
   * Reports whether this kind was already seen for the name, then records both the usage and the
   * kind. E.g. for x: first "set" gives false, a second "set" gives true, and a later "get" gives
   * false.
   */
  public boolean isDuplicate(@NotNull String name, @NotNull UsageInfo usageInfo, @NotNull PropertyDefinitionType definitionType) {
    final Collection<PropertyDefinitionType> duplicateTypes = myPropertyDefinitionTypes.get(name);
    boolean result = duplicateTypes.contains(definitionType);
    myDuplicateProperties.putValue(name, usageInfo);
    myPropertyDefinitionTypes.putValue(name, definitionType);
    return result;
  }

  public void notConvertedStatic(@NotNull UsageInfo usageInfo) {
    myNotConvertedStaticDeclarations.add(usageInfo);
  }

  public void notConverted(@NotNull UsageInfo usageInfo) {
    myNotConvertedUsages.add(usageInfo);
  }

  public Set<String> filterDuplicates(@NotNull JSToClassConversionConstructorFunction constructorFunction) {
    return filterDuplicateProperties(constructorFunction, myDuplicateProperties);
  }

  @NotNull
  private Set<String> filterDuplicateProperties(@NotNull JSToClassConversionConstructorFunction constructorFunction,
                                                MultiMap<String, UsageInfo> duplicateProperties) {
    // A name qualifies only if some kind occurs for it more than once.
    final List<String> duplicateKeys = ContainerUtil.filter(duplicateProperties.keySet(), this::isDuplicated);
    if (duplicateKeys.isEmpty()) return Collections.emptySet();

    // Removes names that do not qualify, keeps names with several usages, and keeps a single-usage
    // name only when its element differs from the constructor's inner property of that name; the
    // passed map is modified.
    for (Iterator<Map.Entry<String, Collection<UsageInfo>>> iterator = duplicateProperties.entrySet().iterator(); iterator.hasNext(); ) {
      final Map.Entry<String, Collection<UsageInfo>> entry = iterator.next();
      if (!duplicateKeys.contains(entry.getKey())) {
        iterator.remove();
        continue;
      }
      assert entry.getValue().size() != 0;
      if (entry.getValue().size() > 1) continue;
      final UsageInfo usageInfo = entry.getValue().iterator().next();
      final JSExpression innerProperty = constructorFunction.getInnerProperty(entry.getKey());
      // If either the usage element or the inner property is null, the entry falls through and is
      // removed.
      if (usageInfo.getElement() != null && innerProperty != null && !usageInfo.getElement().equals(innerProperty)) continue;
      iterator.remove();
    }
    // The returned set is the map's own key view, so later changes to the map show in it.
    return duplicateProperties.keySet();
  }

  private boolean isDuplicated(@NotNull String key) {
    final Collection<PropertyDefinitionType> types = myPropertyDefinitionTypes.get(key);
    // With more entries than there are kinds, some kind must repeat; e.g. four entries over three
    // kinds.
    if (types.size() > PropertyDefinitionType.values().length) return true;
    for (PropertyDefinitionType propertyDefinitionType : PropertyDefinitionType.values()) {
      // Counts how often each kind occurs for this key.
      if (types.stream().filter(type -> propertyDefinitionType.equals(type)).collect(Collectors.toList()).size() > 1) return true;
    }
    return false;
  }

  public List<Pair<String, UsageInfo>> previewDuplicates(@NotNull JSToClassConversionConstructorFunction constructorFunction) {
    // Filtering a copy keeps myDuplicateProperties unchanged, so the preview can be rebuilt.
    final Set<String> set = filterDuplicateProperties(constructorFunction, new MultiMap<>(myDuplicateProperties));
    if (set.isEmpty()) return Collections.emptyList();
    final List<Pair<String, UsageInfo>> result = new ArrayList<>();
    for (String s : set) {
      result.addAll(ContainerUtil.map(myDuplicateProperties.get(s), usageInfo -> Pair.create(s, usageInfo)));
      final JSAssignmentExpression innerProperty = constructorFunction.getInnerProperty(s);
      if (innerProperty != null) {
        // Also lists the definition expression of the constructor's own assignment, so both sides
        // of the clash appear.
        result.add(Pair.create(s, new UsageInfo(innerProperty.getDefinitionExpression().getExpression())));
      }
    }
    return result;
  }

  public List<UsageInfo> getNotConvertedUsages() {
    final List<UsageInfo> list = new ArrayList<>();
    list.addAll(myNotConvertedStaticDeclarations);
    // Includes every definition still in the map, which after filterDuplicates means only the
    // clashing ones.
    list.addAll(myDuplicateProperties.values());
    return list;
  }

  @NotNull
  public List<UsageInfo> getNotConvertedWithoutDuplicates() {
    final List<UsageInfo> list = new ArrayList<>();
    // Holds just the usages passed to notConverted; static declarations and duplicates are left
    // out.
    list.addAll(myNotConvertedUsages);
    return list;
  }

  /**
   * The way a property is defined: getter, setter or plain value.
   */
  enum PropertyDefinitionType {
    get, set, value
  }
}

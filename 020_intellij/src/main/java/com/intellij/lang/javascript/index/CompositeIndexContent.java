/*
 * Collects what indexing gathers from one file: maps with Void values act as name sets, two maps
 * link a name to sets of names, and the JSIndexEntry is built from the same file content.
 */
package com.intellij.lang.javascript.index;

import com.intellij.util.indexing.FileContent;

import gnu.trove.THashMap;

import java.util.Set;

class CompositeIndexContent {
  /**
   * Starts with capacity 50 since symbol names are the largest set here.
   */
  final THashMap<String, Void> symbolNames = new THashMap<>(50);
  final THashMap<String, Set<String>> subclassesMap = new THashMap<>();
  final THashMap<String, Set<String>> inheritanceMap = new THashMap<>();
  final THashMap<String, Void> jsClasses = new THashMap<>();
  final THashMap<String, String> typedefNames = new THashMap<>();
  final JSIndexEntry indexEntry;

  public CompositeIndexContent(FileContent fileContent) {
    indexEntry = new JSIndexEntry(fileContent);
  }
}

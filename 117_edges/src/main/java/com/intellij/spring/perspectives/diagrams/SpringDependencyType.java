package com.intellij.spring.perspectives.diagrams;

/**
 * Kinds of dependency edges in the Spring diagrams.
 */
public enum SpringDependencyType {
  MESSAGE_FLOW,
  MESSAGE_FLOW_UNKNOWN
}

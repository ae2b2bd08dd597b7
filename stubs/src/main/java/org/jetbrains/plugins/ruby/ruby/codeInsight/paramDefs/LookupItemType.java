// Stand-in for the host: how a parameter-definition lookup item is inserted.
package org.jetbrains.plugins.ruby.ruby.codeInsight.paramDefs;

public enum LookupItemType {
  Symbol, String
}

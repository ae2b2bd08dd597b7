// Stand-in for the host: the Ruby plug-in's call type of Rails association calls (belongs_to, has_many, ...).
package org.jetbrains.plugins.ruby.rails.codeInsight.callTypes;

import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RCall;

public final class AssociationCallType {
  /** Whether the association call is declared polymorphic; the engine reads no call options here. */
  public static boolean isPolymorphic(@org.jetbrains.annotations.NotNull RCall association) {
    return false;
  }
}

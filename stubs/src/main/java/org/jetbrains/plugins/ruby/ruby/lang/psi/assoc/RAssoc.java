// Stand-in for the host: a Ruby key/value pair (key => value, key: value).
package org.jetbrains.plugins.ruby.ruby.lang.psi.assoc;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RPsiElement;

public interface RAssoc extends RPsiElement {
  /** The key as written, without a symbol's colon; null when the key is not a literal. */
  @Nullable String getKeyText();
}

// Stand-in for the host: the call type of Rails translate calls (t, translate).
package org.jetbrains.plugins.ruby.i18n;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall.RubyCallType;

public class I18nTranslateCallType extends RubyCallType {
  public I18nTranslateCallType(@NotNull String commandName) {
    super(commandName, false);
  }
}

// Stand-in for the host: the Ruby plug-in's point for adding call types.
package org.jetbrains.plugins.ruby.ruby.lang.psi.methodCall;

import com.intellij.openapi.extensions.ExtensionPointName;

public interface RubyCallTypeProvider {
  ExtensionPointName<RubyCallTypeProvider> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.callTypeProvider");

  void registerCallTypes(RubyCallTypeRegistry registry);
}

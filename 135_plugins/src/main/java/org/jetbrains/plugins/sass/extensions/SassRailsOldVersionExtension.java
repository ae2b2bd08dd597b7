/*
 * Defines a Sass extension for sass-rails versions below 4.0.0.beta1. It supplies asset helper
 * functions built from a fixed set of base names, each with a "_path" and a "_url" form. It
 * resolves a function name by splitting it on "_", and it reports the Ruby module that holds these
 * helpers.
 */
package org.jetbrains.plugins.sass.extensions;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;

public class SassRailsOldVersionExtension extends GemSassExtension {

  /**
   * The single Ruby module reported by getRubyModulesWithFunctionExtensions.
   */
  private static final HashSet<String> APPROPRIATE_RUBY_MODULES = ContainerUtil.newHashSet("Sass::Rails::Helpers");

  @Override
  public String getName() {
    return "sass-rails-old-version";
  }

  @Override
  protected GemDependency getDependency() {
    return GemDependency.create("sass-rails", "<4.0.0.beta1");
  }

  /**
   * Six base names, each giving two functions, so getCustomFunctions returns twelve entries.
   */
  private static final Set<String> MY_CUSTOM_FUNCTION = ContainerUtil.newHashSet(
    "image",
    "video",
    "audio",
    "javascript",
    "stylesheet",
    "font"
  );


  @NotNull
  @Override
  public Collection<SassExtensionFunctionInfo> getCustomFunctions() {
    @NotNull
    final Collection<SassExtensionFunctionInfo> result = ContainerUtil.newArrayList();
    // The set's iteration order decides the order of the result list.
    for (@NotNull final String element : MY_CUSTOM_FUNCTION) {
      result.add(new SassExtensionFunctionInfoImpl(element + "_path", "asset", "", "sass-rails", null));
      result.add(new SassExtensionFunctionInfoImpl(element + "_url", "asset", "", "sass-rails", null));
    }
    return result;
  }

  @Nullable
  @Override
  public SassExtensionFunctionInfo findCustomFunctionByName(@NotNull final String functionName) {
    // "image_url" splits into ["image", "url"] and matches. A name with any other number of
    // fragments goes straight to super.
    final List<String> fragments = StringUtil.split(functionName, "_");
    if (fragments.size() == 2) {
      if (MY_CUSTOM_FUNCTION.contains(fragments.get(0))) {
        final String second = fragments.get(1);
        if ("path".equals(second)) {
          return new SassExtensionFunctionInfoImpl(fragments.get(0) + "_path", "asset", "", "sass-rails", null);
        }
        if ("url".equals(second)) {
          return new SassExtensionFunctionInfoImpl(fragments.get(0) + "_url", "asset", "", "sass-rails", null);
        }
      }
    }
    // An unknown base name or a suffix other than "path" or "url" also ends up here.
    return super.findCustomFunctionByName(functionName);
  }

  @NotNull
  public Collection<String> getRubyModulesWithFunctionExtensions() {
    // The same static set instance is returned on every call.
    return APPROPRIATE_RUBY_MODULES;
  }
}

package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.InlayHintsProvider;
import com.intellij.codeInsight.hints.NoSettings;

/**
 * Inlay hints in Ruby code that show types taken from RBS signatures; none of them has settings.
 */
public interface RbsRubyTypeHintsProvider extends InlayHintsProvider<NoSettings> {
}

/*
 * Holds the cache keys under which RbsRubyResolveScopeEnlarger stores its three kinds of scope on
 * PSI files and modules.
 */
@file:JvmName("RbsRubyResolveScopeEnlargerKt")

package com.intellij.lang.ruby.rbs.ruby.model.psi

import com.intellij.openapi.util.Key
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValue

internal val RBS_ROOTS_RUBY_SCOPE_KEY = Key.create<CachedValue<SearchScope>>("RBS_ROOTS_RUBY_SCOPE")
internal val RUBYSIGS_SCOPE_RUBY_KEY = Key.create<CachedValue<SearchScope>>("RUBYSIGS_RUBY_SCOPE")
internal val RBS_SCOPE_RUBY_KEY = Key.create<CachedValue<SearchScope>>("RBS_RUBY_SCOPE")

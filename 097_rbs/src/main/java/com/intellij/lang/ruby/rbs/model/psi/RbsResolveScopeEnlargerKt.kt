/*
 * Holds the user-data keys under which the resolve scope enlarger caches its per-module and
 * per-file search scopes.
 */
@file:JvmName("RbsResolveScopeEnlargerKt")

package com.intellij.lang.ruby.rbs.model.psi

import com.intellij.openapi.util.Key
import com.intellij.psi.search.SearchScope
import com.intellij.psi.util.CachedValue

internal val RUBYSIGS_SCOPE_KEY: Key<CachedValue<SearchScope>> = Key.create("RUBYSIGS_SCOPE")
internal val RBS_SCOPE_KEY: Key<CachedValue<SearchScope>> = Key.create("RBS_SCOPE")

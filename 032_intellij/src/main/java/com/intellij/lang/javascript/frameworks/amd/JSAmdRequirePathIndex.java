/*
 * Declares the string-keyed stub index that holds the implicit elements JSAmdIndexingHandler
 * builds from a config call's paths property, all filed under the fixed name jsRequirePathAliases,
 * with the alias map serialized in each element's type string.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

public class JSAmdRequirePathIndex extends StringStubIndexExtension<JSImplicitElementProvider>
{
	public static final StubIndexKey<String, JSImplicitElementProvider> KEY = StubIndexKey.createIndexKey("amd.requirePaths.index");

	@NotNull
	@Override
	public StubIndexKey<String, JSImplicitElementProvider> getKey()
	{
		return KEY;
	}

	@Override
	public int getVersion()
	{
		// The shared JavaScript index version is included, so a change there also changes this
		// index's version and forces a rebuild.
		return 2 + JavaScriptIndex.getVersionStatic();
	}
}

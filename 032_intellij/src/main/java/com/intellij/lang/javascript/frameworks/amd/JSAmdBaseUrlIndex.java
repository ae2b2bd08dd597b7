/*
 * Declares the string-keyed stub index that holds the implicit elements JSAmdIndexingHandler
 * builds from a config call's baseUrl property, all filed under the fixed element name
 * jsRequireBaseUrl.
 */
package com.intellij.lang.javascript.frameworks.amd;

import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSImplicitElementProvider;
import com.intellij.psi.stubs.StringStubIndexExtension;
import com.intellij.psi.stubs.StubIndexKey;

import org.jetbrains.annotations.NotNull;

public class JSAmdBaseUrlIndex extends StringStubIndexExtension<JSImplicitElementProvider>
{
	public static final StubIndexKey<String, JSImplicitElementProvider> KEY = StubIndexKey.createIndexKey("amd.baseUrl.index");

	@NotNull
	@Override
	public StubIndexKey<String, JSImplicitElementProvider> getKey()
	{
		return KEY;
	}

	@Override
	public int getVersion()
	{
		// The shared JavaScript index version is added, so a change there also changes this
		// version and forces the stored data to be rebuilt.
		return 2 + JavaScriptIndex.getVersionStatic();
	}
}

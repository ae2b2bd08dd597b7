/*
 * Builds the JavaScript code folding options page as a bean configurable over the shared
 * JSCodeFoldingSettings instance, with five checkboxes bound to its boolean fields by name.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.application.options.editor.CodeFoldingOptionsProvider;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.openapi.options.BeanConfigurable;

public class JSCodeFoldingOptionsProvider extends BeanConfigurable<JSCodeFoldingSettings> implements CodeFoldingOptionsProvider
{

	public JSCodeFoldingOptionsProvider()
	{
		super(JSCodeFoldingSettings.getInstance());

		// Each first argument must match a boolean field name on the settings object, such as
		// those in JSCodeFoldingSettingsImpl, or the checkbox cannot bind.
		checkBox("COLLAPSE_OBJECT_LITERALS", JSBundle.message("checkbox.collapse.object.literals"));
		checkBox("COLLAPSE_ARRAY_LITERALS", JSBundle.message("checkbox.collapse.array.literals"));
		checkBox("COLLAPSE_XML_LITERALS", JSBundle.message("checkbox.collapse.xml.literals"));
		checkBox("COLLAPSE_JS_IMPORTS", JSBundle.message("checkbox.collapse.js.imports"));
		checkBox("COLLAPSE_TS_IMPORTS", JSBundle.message("checkbox.collapse.ts.imports"));
	}
}

/*
 * Holds the JavaScript folding preferences, persisted under the JSCodeFoldingSettings component
 * name in editor.codeinsight.xml. Four properties (file headers, imports, methods and doc
 * comments) are not stored here: they read and write the platform-wide CodeFoldingSettings, so a
 * change there also affects other languages that use those flags. The literal flags and the JS and
 * TS import flags live in public fields, which getState exposes for saving and loadState fills
 * from the loaded copy.
 */
package com.intellij.lang.javascript.folding;

import com.intellij.codeInsight.folding.CodeFoldingSettings;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

@State(
		name = "JSCodeFoldingSettings",
		storages = {
				@Storage("editor.codeinsight.xml")}
)
public class JSCodeFoldingSettingsImpl extends JSCodeFoldingSettings implements PersistentStateComponent<JSCodeFoldingSettingsImpl>
{
	@Override
	public boolean isCollapseFileHeaders()
	{
		return CodeFoldingSettings.getInstance().COLLAPSE_FILE_HEADER;
	}

	@Override
	public void setCollapseFileHeaders(boolean value)
	{
		CodeFoldingSettings.getInstance().COLLAPSE_FILE_HEADER = value;
	}

	@Override
	public boolean isCollapseImports()
	{
		return CodeFoldingSettings.getInstance().COLLAPSE_IMPORTS;
	}

	@Override
	public void setCollapseImports(boolean value)
	{
		CodeFoldingSettings.getInstance().COLLAPSE_IMPORTS = value;
	}

	@Override
	public boolean isCollapseMethods()
	{
		return CodeFoldingSettings.getInstance().COLLAPSE_METHODS;
	}

	@Override
	public void setCollapseMethods(boolean value)
	{
		CodeFoldingSettings.getInstance().COLLAPSE_METHODS = value;
	}

	@Override
	public boolean isCollapseDocComments()
	{
		return CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS;
	}

	@Override
	public void setCollapseDocComments(boolean value)
	{
		CodeFoldingSettings.getInstance().COLLAPSE_DOC_COMMENTS = value;
	}

	// These public fields are the persisted state and the names the options checkboxes bind to.
	// The JS and TS import flags default to true, the literal flags to false.
	public boolean COLLAPSE_OBJECT_LITERALS = false;
	public boolean COLLAPSE_ARRAY_LITERALS = false;
	public boolean COLLAPSE_XML_LITERALS = false;
	public boolean COLLAPSE_CLASSES = false;
	public boolean COLLAPSE_JS_IMPORTS = true;
	public boolean COLLAPSE_TS_IMPORTS = true;

	@Override
	public boolean isCollapseJSImports()
	{
		return this.COLLAPSE_JS_IMPORTS;
	}

	@Override
	public void setCollapseJSImports(boolean value)
	{
		this.COLLAPSE_JS_IMPORTS = value;
	}

	@Override
	public boolean isCollapseTSImports()
	{
		return this.COLLAPSE_TS_IMPORTS;
	}

	@Override
	public void setCollapseTSImports(boolean value)
	{
		this.COLLAPSE_TS_IMPORTS = value;
	}

	@Override
	public boolean isCollapseObjectLiterals()
	{
		return this.COLLAPSE_OBJECT_LITERALS;
	}

	@Override
	public void setCollapseObjectLiterals(boolean value)
	{
		this.COLLAPSE_OBJECT_LITERALS = value;
	}

	@Override
	public boolean isCollapseArrayLiterals()
	{
		return this.COLLAPSE_ARRAY_LITERALS;
	}

	@Override
	public void setCollapseArrayLiterals(boolean value)
	{
		this.COLLAPSE_ARRAY_LITERALS = value;
	}

	@Override
	public boolean isCollapseXmlLiterals()
	{
		return this.COLLAPSE_XML_LITERALS;
	}

	@Override
	public void setCollapseXmlLiterals(boolean value)
	{
		this.COLLAPSE_XML_LITERALS = value;
	}

	@Override
	public JSCodeFoldingSettingsImpl getState()
	{
		// Returns the live instance, so saving reads the current field values directly.
		return this;
	}

	@Override
	public void loadState(JSCodeFoldingSettingsImpl object)
	{
		// Copies the loaded object's fields into this instance, so the existing instance is
		// updated rather than replaced.
		XmlSerializerUtil.copyBean(object, this);
	}
}

/*
 * Per-project TypeScript settings, stored in typescript-settings.xml and looked up as a project
 * service. The state holds two flags, both true by default. Accessors read and write the current
 * state object.
 */
package com.intellij.lang.typescript;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

@State(name = "TypeScriptSettings", storages = {
		@Storage("typescript-settings.xml")
})
public class TypeScriptSettings implements PersistentStateComponent<TypeScriptSettings.TypeScriptSettingsState>
{
	@Nullable
	public static TypeScriptSettings getSettings(Project project)
	{
		// The method is marked nullable, so callers must handle a null result.
		return ServiceManager.getService(project, TypeScriptSettings.class);
	}

	static class TypeScriptSettingsState
	{
		public boolean isUseConfig = true;
		public boolean isCheckReferencePath = true;
	}

	private TypeScriptSettingsState myState = new TypeScriptSettingsState();

	@Nullable
	@Override
	public TypeScriptSettingsState getState()
	{
		return myState;
	}

	@Override
	public void loadState(TypeScriptSettingsState state)
	{
		// The loaded object replaces the whole state, and later setters write into it.
		myState = state;
	}

	public boolean isEnabledConfig()
	{
		return myState.isUseConfig;
	}

	public void setUseConfig(boolean useConfig)
	{
		myState.isUseConfig = useConfig;
	}

	public boolean isCheckReferencePaths()
	{
		return myState.isCheckReferencePath;
	}
}

/*
 * Shows a banner in the editors of TypeScript project files while the project's TypeScript
 * compiler is disabled, offering to enable it, dismiss the banner or open the compiler settings.
 * createNotificationPanel first checks whether any registered editor notification provider
 * implements NotificationOverride, then tests the file with showCompilerNotification, and only
 * then builds the panel. The panel's links call back into the outer provider, which changes
 * compiler settings or the stored dismiss flag and then asks EditorNotifications to refresh every
 * open editor.
 */
package com.intellij.lang.typescript.compiler.ui;

import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.EditorNotificationPanel;
import com.intellij.ui.EditorNotifications;
import com.intellij.util.ui.UIUtil;

import java.awt.Color;
import java.util.Collection;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerEditorNotificationProvider extends EditorNotifications.Provider
{
	/**
	 * Implementing this on any editor notification provider extension makes hasOverride true, so
	 * this provider returns no panel at all.
	 */
	public interface NotificationOverride
	{
		// marker interface
	}

	@NotNull
	@Override
	public Key getKey()
	{
		return KEY;
	}

	/**
	 * Identifies this provider's panels to EditorNotifications and is returned by getKey.
	 */
	private static final Key<EditorNotificationPanel> KEY = Key.create("TypeScriptCompilerEditorNotificationProvider");
	private static final ExtensionPointName EDITOR_NOTIFICATION_EP = ExtensionPointName.create("com.intellij.editorNotificationProvider");

	/**
	 * Project-level property key: when it is absent the banner shows, and the dismiss action
	 * stores false under it.
	 */
	public static final String TS_SHOW_COMPILER_NOTIFICATION = "typescript-compiler-editor-notification";

	protected final Project myProject;
	protected final EditorNotifications myNotifications;

	public TypeScriptCompilerEditorNotificationProvider(Project project, EditorNotifications notifications)
	{
		myProject = project;
		myNotifications = notifications;
	}

	@Nullable
	@Override
	public JComponent createNotificationPanel(@NotNull final VirtualFile file, @NotNull FileEditor fileEditor)
	{
		if(hasOverride())
		{
			return null;
		}

		if(!showCompilerNotification(file))
		{
			return null;
		}

		return new CompilerEditorNotificationPanel(file);
	}

	protected boolean hasOverride()
	{
		// Returns at the first match, so one overriding extension is enough; with none registered
		// the loop ends and false is returned.
		for(Object object : EDITOR_NOTIFICATION_EP.getExtensions(myProject))
		{
			if(object instanceof NotificationOverride)
			{
				return true;
			}
		}
		return false;
	}

	protected boolean showCompilerNotification(@NotNull VirtualFile file)
	{
		// All five checks must pass: a file type the compiler accepts, not a definition file,
		// compiler disabled for the project, banner not dismissed, and the file inside project
		// scope.
		return TypeScriptCompilerSettings.acceptFileType(file.getFileType()) &&
				!TypeScriptUtil.isDefinitionFile(file) &&
				!TypeScriptCompilerSettings.getSettings(myProject).isCompilerEnabled() &&
				PropertiesComponent.getInstance(myProject).getBoolean(TS_SHOW_COMPILER_NOTIFICATION, true) &&
				GlobalSearchScope.projectScope(myProject).accept(file);
	}

	protected class CompilerEditorNotificationPanel extends EditorNotificationPanel
	{
		public CompilerEditorNotificationPanel(final VirtualFile file)
		{
			setText(JSBundle.message("typescript.compiler.name.enable.message"));

			createActionLabel(JSBundle.message("typescript.compiler.notification.editor.enable"), new Runnable()
			{
				@Override
				public void run()
				{
					// Runs the settings change on the UI thread, deferring it only when the link
					// callback is invoked from another thread.
					UIUtil.invokeLaterIfNeeded(new Runnable()
					{
						@Override
						public void run()
						{
							enableCompilerForFile(file);
						}
					});
				}
			});
			createActionLabel(JSBundle.message("typescript.compiler.notification.editor.no"), getDismissAction());
			createActionLabel(JSBundle.message("typescript.compiler.notification.editor.configure"), getConfigureAction());
		}

		@Override
		public Color getBackground()
		{
			Color gutter = EditorColorsManager.getInstance().getGlobalScheme().getColor(EditorColors.GUTTER_BACKGROUND);
			// Uses the scheme's gutter colour when one is defined, otherwise the default panel
			// background.
			return gutter != null ? getColor(this) : super.getBackground();
		}
	}

	private void enableCompilerForFile(VirtualFile file)
	{
		TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);

		boolean hasConfigs = false;

		// The config lookup reads project data, so it runs under a read lock that the finally
		// block releases even if the lookup throws.
		AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
		try
		{
			// has include configs for this file? enable using configs for compilation
			Collection<TypeScriptConfig> configs = TypeScriptConfigService.Provider.getConfigInclude(myProject, file);
			if(configs.size() > 0)
			{
				hasConfigs = true;
			}
		}
		finally
		{
			token.finish();
		}
		// For example, a file included by one tsconfig gives true, so compilation uses config
		// files; a file included by none gives false.
		settings.setUseConfigForCompiler(hasConfigs);
		settings.setImmediateCompileEnabled(true);

		// Settings are saved before the restart so the restarted compiler sees them; the refresh
		// then makes each open editor re-run createNotificationPanel.
		ApplicationManager.getApplication().saveAll();
		TypeScriptCompilerService.getService(myProject).restartCompiler();
		myNotifications.updateAllNotifications();
	}

	@NotNull
	protected Runnable getDismissAction()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Stored as the string "false", which getBoolean reads back, hiding the banner for
				// every file in this project.
				PropertiesComponent.getInstance(myProject).setValue(TS_SHOW_COMPILER_NOTIFICATION, Boolean.FALSE.toString());
				myNotifications.updateAllNotifications();
			}
		};
	}

	protected Color getColor(EditorNotificationPanel panel)
	{
		Color color = EditorColorsManager.getInstance().getGlobalScheme().getColor(EditorColors.GUTTER_BACKGROUND);
		return color != null ? color : panel.getBackground();
	}

	@NotNull
	protected Runnable getConfigureAction()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				ShowSettingsUtilImpl.showSettingsDialog(myProject, "settings.typescriptcompiler", "");
				myNotifications.updateAllNotifications();
			}
		};
	}
}

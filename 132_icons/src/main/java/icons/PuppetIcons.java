/*
 * Loads four Swing icons from bundled SVG resources once, when the class initializes, and exposes
 * them as constants.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PuppetIcons {
	private static @NotNull
	Icon load(@NotNull String path) {
		// Passing this class lets the icon manager resolve each path against the resources
		// reachable from this class.
		return IconManager.getInstance().getIcon(path, PuppetIcons.class);
	}

	public static final @NotNull Icon ResourceInstance = load("/icons/ResourceInstance.svg");

	public static final @NotNull Icon ResourceType = load("/icons/ResourceType.svg");

	public static final @NotNull Icon DataType = load("/icons/DataType.svg");

	public static final @NotNull Icon PuppetLogo = load("/icons/PuppetLogo.svg");
}

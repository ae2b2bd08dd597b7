/*
 * Defines shared icon constants, each built once when the class initializes from an SVG resource
 * via the platform IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PuppetIcons {
    @NotNull
    public static final Icon DataType = load("icons/DataType.svg", -1567809150460460814L, 0);

    @NotNull
    public static final Icon PuppetLogo = load("icons/PuppetLogo.svg", 1702277483380128272L, 0);

    @NotNull
    public static final Icon ResourceInstance = load("icons/ResourceInstance.svg", 8521543415511698869L, 1);

    @NotNull
    public static final Icon ResourceType = load("icons/ResourceType.svg", -8805146967222287623L, 0);

    /**
     * Resolves each path through this class's own class loader, so resources are looked up where
     * PuppetIcons was loaded; the cache key and flags pass through unchanged.
     */
    @NotNull
    private static Icon load(@NotNull String path, long cacheKey, int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, PuppetIcons.class.getClassLoader(), cacheKey, flags);
    }
}

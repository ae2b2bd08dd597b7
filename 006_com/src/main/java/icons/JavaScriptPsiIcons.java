/*
 * Exposes icons for JavaScript and TypeScript code elements, such as classes, interfaces, enums,
 * modules, file types and members, as constants in nested holder classes. Each icon is loaded
 * once, when its holder class is first initialized. Two private load overloads supply the
 * constants: one resolves paths against this class, the other against a class given by the caller.
 * The second lets a constant reuse an icon shipped with the platform's AllIcons.
 */
package icons;

import com.intellij.icons.AllIcons;
import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class JavaScriptPsiIcons {
  @NotNull
  private static Icon load(@NotNull String path) {
    Icon icon = IconManager.getInstance().getIcon(path, JavaScriptPsiIcons.class);
    return icon;
  }

  /**
   * The clazz argument picks the class loader that resolves the path; Members.Constructor passes
   * AllIcons.class so that /nodes/method.svg is found among the platform's resources instead of
   * this plugin's.
   */
  @NotNull
  private static Icon load(@NotNull String path, @NotNull Class<?> clazz) {
    Icon icon = IconManager.getInstance().getIcon(path, clazz);
    return icon;
  }

  public static final class Classes {
    @NotNull
    public static final Icon ActionScriptClass = load("/icons/classes/ActionScriptClass.svg");
    @NotNull
    public static final Icon ActionScriptInterface = load("/icons/classes/ActionScriptInterface.svg");
    @NotNull
    public static final Icon Alias = load("/icons/classes/alias.svg");
    @NotNull
    public static final Icon JavaScriptClass = load("/icons/classes/JavaScriptClass.svg");
    @NotNull
    public static final Icon TypeScript_alias = load("/icons/classes/typeScript_alias.svg");
    @NotNull
    public static final Icon Typescript_Enum = load("/icons/classes/typescript_Enum.svg");
    @NotNull
    public static final Icon Typescript_Interface = load("/icons/classes/typescript_Interface.svg");
    @NotNull
    public static final Icon Typescript_Module = load("/icons/classes/typescript_Module.svg");
    @NotNull
    public static final Icon TypeScriptClass = load("/icons/classes/TypeScriptClass.svg");
    @NotNull
    public static final Icon XmlBackedClass = load("/icons/classes/XmlBackedClass.svg");
  }

  public static final class FileTypes {
    @NotNull
    public static final Icon Jsx = load("/icons/fileTypes/jsx.svg");
    @NotNull
    public static final Icon TSX = load("/icons/fileTypes/TSX.svg");
    @NotNull
    public static final Icon TypeScriptFile = load("/icons/fileTypes/TypeScriptFile.svg");
  }

  /**
   * Initializing Members loads one icon from this plugin's own resources and one through AllIcons,
   * so both class loaders must be able to serve their paths at that moment.
   */
  public static final class Members {
    @NotNull
    public static final Icon TypeScript_index_signature = load("/icons/members/typeScript_index_signature.svg");

    /**
      * @deprecated use Method.svg from AllIcon instead
      */
    @Deprecated
    @NotNull
    public static final Icon Constructor = load("/nodes/method.svg", AllIcons.class);
  }
}

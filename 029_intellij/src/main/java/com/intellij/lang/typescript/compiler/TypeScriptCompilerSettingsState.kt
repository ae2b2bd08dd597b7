/*
 * Holds the persisted TypeScript compiler and language-service options as a BaseState, where each
 * var is backed by a property, string or enum delegate that supplies its default. The deprecated
 * flags are kept for older stored settings, and two manual-override booleans take over from the
 * deprecated enum and useTypesFromServer.
 */
package com.intellij.lang.typescript.compiler

import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.Companion.defaultMemoryLimit
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings.TypeScriptCompilerVersionType
import com.intellij.openapi.components.BaseState
import com.intellij.psi.search.ProjectScope
import com.intellij.util.PlatformUtils

class TypeScriptCompilerSettingsState : BaseState() {

    @Deprecated("Old settings, keep it for backward compatibility")
    var isCompilerEnabled: Boolean by property(false)

    @Deprecated("Old settings, keep it for backward compatibility")
    var trackFileSystemChanges: Boolean by property(true)

    @Deprecated("Old settings, keep it for backward compatibility")
    var useConfig: Boolean by property(false)

    var enableServiceForProjectsWithoutConfig: Boolean by property(true)
    var recompileOnChanges: Boolean by property(false)
    var useDeprecatedSettings: Boolean by property(false)
    var typeScriptServiceDirectory: String? by string()
    var typeScriptCompilerParams: String? by string()
    var nodeInterpreterTextField: String? by string()
    /**
     * Defaults to the platform's project-files scope name, which is looked up when each state
     * object is constructed.
     */
    var scopeName: String? by string(ProjectScope.getProjectFilesScopeName())
    var generateSourceMap: Boolean by property(true)
    var hasOutDirectory: Boolean by property(false)
    /**
     * The backslashes stop Kotlin string templating, so the default stores the literal $FileDir$
     * macro text.
     */
    var outDirectory: String? by string("\$FileDir\$")

    var mainFilePath: String? by string()
    var useMainFile: Boolean by property(false)

    /**
     * Defaults to false when running in Rider and true elsewhere, decided once at construction.
     */
    var showAllErrors: Boolean by property(!PlatformUtils.isRider())
    var showSuggestions: Boolean by property(true)

    var useSingleInferredProject: Boolean by property(false)
    var useService: Boolean by property(true)
    var useServiceCompletion: Boolean by property(true)
    var useServiceQuickNavigate: Boolean by property(true)
    var useServiceParameterInfo: Boolean by property(true)

    @Deprecated("Use useServicePoweredTypesEnabledManually and useServicePoweredTypesDisabledManually")
    var useServicePoweredTypesChangedManually: BooleanPropertyChanged? by enum(null)

    /**
     * The enabled and disabled overrides are separate flags and both start false.
     */
    var useServicePoweredTypesEnabledManually: Boolean by property(false)
    var useServicePoweredTypesDisabledManually: Boolean by property(false)

    @Deprecated("Use useServicePoweredTypesEnabledManually and useServicePoweredTypesDisabledManually")
    var useTypesFromServer: Boolean by property(true)

    var versionType: TypeScriptCompilerVersionType by enum(TypeScriptCompilerVersionType.EMBEDDED_OR_DETECTED)

    var memoryAutoIncrease: Boolean by property(false)
    var memoryLimit: Int by property(defaultMemoryLimit)

}

/*
 * Supplies the names, value converters and default values of two context parameters, "namespace"
 * and "transformWsdlLocations", all read from one static map filled once at class load. Each
 * lookup goes by parameter name and gives null for names not in the map.
 */
package com.intellij.spring.ws.inspections;

import com.intellij.javaee.model.xml.ParamValue;
import com.intellij.javaee.model.xml.converters.ContextParamsProvider;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.HashMap;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.converters.values.BooleanValueConverter;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringWebServicesContextParamsProvider extends ContextParamsProvider {
    private static Converter BOOLEAN_CONVERTER = new BooleanValueConverter(false);
    public static String CONTEXT_CONFIGURATION_PARAM_NAME = "contextConfigLocation";

    /**
     * Maps each parameter name to a pair of its value converter (first) and its default value
     * (second). The map is shared static state and is not changed after the static block.
     */
    private static Map<String, Pair<Converter, String>> myParams = new HashMap<String, Pair<Converter, String>>();

    static {
        // "namespace" has no converter and defaults to the empty string; "transformWsdlLocations"
        // uses the boolean converter and defaults to "false".
        myParams.put("namespace", Pair.<Converter, String>create(null, ""));
        myParams.put("transformWsdlLocations", Pair.<Converter, String>create(BOOLEAN_CONVERTER, "false"));
    }

    @NotNull
    public Set<String> getContextParamNames(@NotNull final Module module, final ConvertContext convertContext) {
        // Returns the map's own key set whatever module or context is passed, so the same two
        // names are offered everywhere.
        return myParams.keySet();
    }

    @Nullable
    public Converter getContextParamValueConverter(@Nullable final Module module, final ParamValue paramValue, final String paramName) {
        // Null covers two cases: an unknown name, and "namespace", whose stored converter is null.
        return myParams.containsKey(paramName) ? myParams.get(paramName).getFirst() : null;
    }

    @Nullable
    public String getContextParamDefaultValue(@NotNull final String paramName, @Nullable final Module module) {
        return myParams.containsKey(paramName) ? myParams.get(paramName).getSecond() : null;
    }
}

/*
 * Holds four trace limits: maximum depth, property count, array length and string length. They are
 * written to and read from a single XML attribute "limits" holding comma-separated values in that
 * order. The same limits can be copied into a config map as separate keys, together with a
 * "limits" flag.
 */
package com.intellij.javascript.trace.execution;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TraceLimits {

    private static final String LIMITS = "limits";
    private int myDepth;
    private int myPropNum;
    private int myStrLength;
    private int myArrLength;

    /**
     * The array length comes before the string length here, which matches the order used by
     * writeExternal and deserializeTraceLimits.
     */
    public TraceLimits(int depth, int propNum, int arrLength, int strLength) {
        myDepth = depth;
        myPropNum = propNum;
        myStrLength = strLength;
        myArrLength = arrLength;
    }

    public int getMaxDepth() {
        return myDepth;
    }

    public int getMaxPropertyNumber() {
        return myPropNum;
    }

    public int getMaxArrayLength() {
        return myArrLength;
    }

    public int getMaxStringLength() {
        return myStrLength;
    }

    @Nullable
    public static TraceLimits readExternal(@NotNull Element element) {
        String limits = getAttrValue(element, LIMITS);
        return deserializeTraceLimits(limits);
    }

    @Nullable
    private static String getAttrValue(Element element, String attrKey) {
        Attribute limits = element.getAttribute(attrKey);
        return limits != null ? limits.getValue() : null;
    }

    public void writeExternal(@NotNull Element element) {
        // For example, depth 3, 10 properties, array length 20 and string length 100 are written
        // as "3,10,20,100", and readExternal parses them back in the same order.
        element.setAttribute(LIMITS, String.format("%d,%d,%d,%d",
                getMaxDepth(),
                getMaxPropertyNumber(),
                getMaxArrayLength(),
                getMaxStringLength()));
    }

    public void addToConfigJson(@NotNull Map<String, Object> config) {
        // Under this key the map holds a boolean true, not a number; the four limits go under
        // their own keys.
        config.put(LIMITS, true);
        config.put("depth", getMaxDepth());
        config.put("propertyNumber", getMaxPropertyNumber());
        config.put("arrayLength", getMaxArrayLength());
        config.put("stringLength", getMaxStringLength());
    }

    @Nullable
    private static TraceLimits deserializeTraceLimits(@Nullable String str) {
        // A missing attribute gives null rather than default limits.
        if (str == null)
            return null;
        // Fewer than four parts throws ArrayIndexOutOfBoundsException, a non-integer part throws
        // NumberFormatException, and any parts after the fourth are ignored.
        String[] parts = str.split(",");
        return new TraceLimits(
                Integer.parseInt(parts[0]),
                Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]),
                Integer.parseInt(parts[3])
        );
    }
}

/*
 * Holds the data for the protocol's compile command: the files to compile, the contents of unsaved
 * files, and optional content and source roots. The longer constructor also sets a compiler id and
 * a flag named returnCompiledFiles. getCommand always returns "compile".
 */
package com.intellij.lang.typescript.compiler.protocol.commands;

import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerCommand;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerCommandToCompile implements JSLanguageCompilerCommand {
    public static final String COMPILE = "compile";
    private final String command;
    private final List<String> filesToCompile;
    /**
     * Never null, because the constructor puts an empty map in place of a null argument.
     */
    private final Map<String,String> unsavedFilesContent;

    private final String contentRoot;
    private final String sourceRoot;

    /**
     * Only the five-argument constructor sets these. Otherwise they stay null and false.
     */
    private String compilerId;
    private boolean returnCompiledFiles;

    public List<String> getFilesToCompile() {
        return filesToCompile;
    }

    public TypeScriptCompilerCommandToCompile(@NotNull List<String> filesToCompile, @Nullable Map<String,String> fileContent, Pair<String,String> moduleInfo) {
        this.filesToCompile = filesToCompile;
        this.unsavedFilesContent = fileContent == null ? ContainerUtil.<String,String>newHashMap() : fileContent;
        command = COMPILE;

        // The pair's first value becomes the content root and its second the source root. When
        // there is no pair, both roots are null.
        if (moduleInfo != null) {
            contentRoot = moduleInfo.first;
            sourceRoot = moduleInfo.second;
        }  else{
            contentRoot = null;
            sourceRoot = null;
        }
    }

    public TypeScriptCompilerCommandToCompile(@NotNull String compilerId, @NotNull List<String> filesToCompile, @Nullable Map<String,String> fileContent, Pair<String,String> moduleInfo, boolean returnCompiledFiles) {
        // Delegates to the first constructor so the files, contents and roots are set the same
        // way.
        this(filesToCompile, fileContent, moduleInfo);
        this.compilerId = compilerId;
        this.returnCompiledFiles = returnCompiledFiles;
    }

    @Override
    public String getCommand() {
        return command;
    }
}

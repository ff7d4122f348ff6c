// Stand-in for the IntelliJ Platform: console Filter and HyperlinkInfo
package com.intellij.execution.filters

/**
 * This stub declares no members, unlike the platform's Filter, which declares applyFilter for a
 * console line.
 */
interface Filter

interface HyperlinkInfo

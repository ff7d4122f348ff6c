package com.intellij.profiler.ultimate.hprof.ui.sunburst

import com.intellij.ui.components.breadcrumbs.Breadcrumbs

/** The path from the sunburst's root to its centre. */
class SunburstBreadcrumbs : Breadcrumbs()

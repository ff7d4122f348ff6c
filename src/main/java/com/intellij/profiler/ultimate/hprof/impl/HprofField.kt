/*
 * Lets implementation code refer to MuiField as HprofField.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.api.MuiField

typealias HprofField = MuiField

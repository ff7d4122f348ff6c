/*
 * Plain holder for a dump's thread: object id, name, thread id and frames.
 */
package com.intellij.profiler.ultimate.hprof.impl

import com.intellij.profiler.ultimate.hprof.api.MuiThread

class HprofThread(override val id: Long, override val name: String, override val threadId: Long, override val frames: List<String>) : MuiThread

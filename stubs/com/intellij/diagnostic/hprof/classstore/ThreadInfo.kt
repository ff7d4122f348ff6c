// Stand-in for the IntelliJ Platform: a thread's stack from an HPROF file (com.intellij.diagnostic.hprof)
package com.intellij.diagnostic.hprof.classstore

class ThreadInfo(val frames: List<String>)

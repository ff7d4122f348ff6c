package com.intellij.profiler.ultimate.jfr

import org.openjdk.jmc.flightrecorder.parser.ValueField

/** The start of a recording, in jdk.ActiveRecording events. */
internal object IsRecordingStartField : (ValueField) -> Boolean {
  /**
   * This matches by the exact field identifier, not by a JFR attribute.
   */
  override fun invoke(it: ValueField): Boolean = it.identifier == "recordingStart"
}

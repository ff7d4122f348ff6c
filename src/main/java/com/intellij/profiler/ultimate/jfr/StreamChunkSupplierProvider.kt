/*
 * Supplies chunks from an input stream through JMC's own supplier. The stream is buffered first,
 * and the progress tracker is not used.
 */
package com.intellij.profiler.ultimate.jfr

import java.io.InputStream
import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.internal.IChunkSupplier

internal class StreamChunkSupplierProvider(private val inputStream: InputStream) : (MultipleStepsProgressTracker) -> IChunkSupplier {
  override fun invoke(progressTracker: MultipleStepsProgressTracker): IChunkSupplier =
    FlightRecordingLoader.createChunkSupplier(inputStream.buffered())
}

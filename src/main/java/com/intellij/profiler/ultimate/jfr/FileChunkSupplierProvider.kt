/*
 * Builds the chunk supplier for a recording read from a file. It takes the channel that is already
 * open and moves the progress tracker to the reading step, sized by the file's length. The parser
 * then creates the supplier, with byteBuffers passed along for its buffers.
 */
package com.intellij.profiler.ultimate.jfr

import java.nio.channels.FileChannel
import java.util.concurrent.atomic.AtomicReference
import org.openjdk.jmc.flightrecorder.internal.IChunkSupplier

internal class FileChunkSupplierProvider(private val fileChannel: AtomicReference<FileChannel?>,
                                         private val parser: JFRFileParser,
                                         private val byteBuffers: MutableList<ByteBufferTrackingWrapper>) : (MultipleStepsProgressTracker) -> IChunkSupplier {
  override fun invoke(progressTracker: MultipleStepsProgressTracker): IChunkSupplier {
    // The reference must hold an open channel before this is called; a null throws.
    val channel = fileChannel.get()!!
    // The cast relies on switchToStep returning a ReadingJfrProgressStep for this step name.
    val step = progressTracker.switchToStep(ReadingJfrProgressStep.NAME, channel.size()) as ReadingJfrProgressStep
    return parser.createChunkSupplier(channel, byteBuffers, step)
  }
}

package com.intellij.profiler.ultimate.jfr

import org.openjdk.jmc.flightrecorder.internal.FlightRecordingLoader
import org.openjdk.jmc.flightrecorder.internal.IChunkLoader
import org.openjdk.jmc.flightrecorder.internal.IChunkSupplier
import org.openjdk.jmc.flightrecorder.internal.parser.LoaderContext
import java.lang.reflect.InvocationTargetException

/** JMC's chunk-by-chunk loading, which JMC 9 keeps private in [FlightRecordingLoader] (JFRFileParser loads chunks in parallel). */
internal object JmcFlightRecordingLoader {
  private val createChunkLoader = FlightRecordingLoader::class.java.getDeclaredMethod(
    "createChunkLoader", IChunkSupplier::class.java, LoaderContext::class.java, ByteArray::class.java, Boolean::class.javaPrimitiveType
  ).apply { isAccessible = true }

  /** The loader of the next chunk of [supplier], null when there is none. */
  fun createChunkLoader(supplier: IChunkSupplier, context: LoaderContext, buffer: ByteArray, ignoreTruncatedChunk: Boolean): IChunkLoader? =
    try {
      createChunkLoader.invoke(null, supplier, context, buffer, ignoreTruncatedChunk) as IChunkLoader?
    }
    catch (e: InvocationTargetException) {
      throw e.cause ?: e
    }
}

/*
 * Lets the loading of a recording be cancelled by checking the progress indicator whenever JMC
 * asks the context for its sink factory.
 */
package com.intellij.profiler.ultimate.jfr

import com.intellij.openapi.progress.ProgressIndicator
import org.openjdk.jmc.flightrecorder.parser.IEventSinkFactory
import org.openjdk.jmc.flightrecorder.parser.IParserExtension
import org.openjdk.jmc.flightrecorder.internal.parser.LoaderContext

/** JMC's loader context that stops loading when [indicator] is cancelled. */
internal class CancellableLoaderContext(extensions: List<IParserExtension>, private val indicator: ProgressIndicator) :
  LoaderContext(extensions, false) {
  override fun getSinkFactory(): IEventSinkFactory {
    // When the indicator is cancelled, this throws, so loading stops before any factory is
    // returned.
    indicator.checkCanceled()
    return super.getSinkFactory()
  }
}

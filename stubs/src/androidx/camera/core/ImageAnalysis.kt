// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See StandInFrame.kt for the frame it sees.
package androidx.camera.core

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * While bound with an analyzer set, hands the analyzer a frame (an ImageProxy of the stand-in
 * frame) about every 100 ms on its executor; as with a keep-only-latest strategy, the next frame
 * comes only after the previous one is closed.
 */
class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    private companion object {
        const val FRAME_INTERVAL_MS = 100L
        val frameClock = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "camera-stand-in-frames").apply { isDaemon = true }
        }
    }

    @Volatile
    private var analyzer: Analyzer? = null
    @Volatile
    private var analyzerExecutor: Executor? = null
    private var ticks: ScheduledFuture<*>? = null
    private val frameOpen = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        analyzerExecutor = executor
        this.analyzer = analyzer
        updateTicks()
    }

    fun clearAnalyzer() {
        analyzer = null
        analyzerExecutor = null
        updateTicks()
    }

    override fun onBound() {
        super.onBound()
        updateTicks()
    }

    override fun onUnbound() {
        super.onUnbound()
        updateTicks()
    }

    @Synchronized
    private fun updateTicks() {
        val run = isBound && analyzer != null
        if (run && ticks == null) {
            ticks = frameClock.scheduleWithFixedDelay(::deliverFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)
        } else if (!run) {
            ticks?.cancel(false)
            ticks = null
        }
    }

    private fun deliverFrame() {
        val analyzer = analyzer ?: return
        val executor = analyzerExecutor ?: return
        if (!isBound || !frameOpen.compareAndSet(false, true)) return
        try {
            val image = ImageProxy(StandInFrame.jpeg()) { frameOpen.set(false) }
            executor.execute { analyzer.analyze(image) }
        } catch (e: RejectedExecutionException) {
            frameOpen.set(false)
        } catch (e: RuntimeException) {
            frameOpen.set(false)
        }
    }
}

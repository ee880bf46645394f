/*
 * Shows a mascot image that follows the VPN connection state: a static drawable when disconnected,
 * a static drawable with expanding radar rings while connecting, and a looping bitmap animation
 * once connected. The connected frames are decoded from assets on a single background thread and
 * stored in an AtomicReference, and the UI-thread follow-up is sent back through post.
 * pendingShowConnected records that Connected arrived before the frames were ready, so the switch
 * happens when decoding finishes. Playback runs on a Choreographer callback that reposts itself
 * every vsync and moves to the next frame only after frameIntervalMs has passed.
 */
package ru.dalsanor.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Choreographer
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONException
import org.json.JSONObject

import ru.dalsanor.android.R
import ru.dalsanor.android.vpn.VpnConnectionState

class LocustMascotView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    private val image: ImageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.TRANSPARENT)
    }

    private val radarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.locust_green)
        alpha = 160
    }

    private var radarAnimator: ValueAnimator? = null
    private var radarProgress = 0f
    private var showRadar = false
    private var playingConnected = false
    private var pendingShowConnected = false
    private var lastFrameAt = 0L
    private var frameIndex = 0
    /**
     * Written on the decode thread and read on the UI thread, which is why both are atomics;
     * frames is always set before framesReady becomes true.
     */
    private val frames = AtomicReference<List<Bitmap>>(emptyList())
    private val framesReady = AtomicBoolean(false)
    /**
     * Used until a decode finishes; 83 ms matches the decoder's default of 12 fps (1000 / 12).
     */
    private var frameIntervalMs = 83L
    private var choreographerCallback: Choreographer.FrameCallback? = null
    /**
     * Decode tasks queued by repeated preloadConnectedFrames calls run one at a time, in the order
     * they were submitted.
     */
    private val decodeExecutor = Executors.newSingleThreadExecutor()
    /**
     * Starts as Disconnected to match the drawable that init puts in the image.
     */
    private var currentVisual: Visual = Visual.Disconnected

    private enum class Visual { Disconnected, Connecting, Connected }

    data class DecodedSequence(
        val bitmaps: List<Bitmap>,
        val frameIntervalMs: Long,
    )

    init {
        /**
         * ViewGroups skip onDraw by default, and the radar rings are drawn there.
         */
        setWillNotDraw(false)
        setBackgroundColor(Color.TRANSPARENT)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        addView(image)
        image.setBackgroundColor(Color.TRANSPARENT)
        image.setLayerType(LAYER_TYPE_SOFTWARE, null)
        image.setImageResource(R.drawable.locust_disconnected)
        /**
         * Decoding starts at construction, so the frames are more likely to be ready when
         * Connected arrives.
         */
        preloadConnectedFrames()
    }

    fun applyState(state: VpnConnectionState) {
        when (state) {
            VpnConnectionState.Disconnected,
            VpnConnectionState.Failed,
            VpnConnectionState.Disconnecting,
            -> setVisual(Visual.Disconnected)

            VpnConnectionState.Preparing,
            VpnConnectionState.Connecting,
            -> setVisual(Visual.Connecting)

            // Connected does not go through setVisual, so it can wait for the frames instead of
            // showing an empty sequence.
            VpnConnectionState.Connected -> requestConnected()
        }
    }

    private fun requestConnected() {
        pendingShowConnected = true
        if (framesReady.get() && frames.get().isNotEmpty()) {
            switchToConnected()
        } else {
            // Keep the connecting look until the frames are decoded
            if (currentVisual != Visual.Connecting) {
                setVisual(Visual.Connecting)
            }
            // If the frames are already ready this switches at once; otherwise the decode task
            // switches when it completes.
            preloadConnectedFrames()
        }
    }

    private fun setVisual(visual: Visual) {
        // Repeating Disconnected or Connecting does nothing, but Connected is never skipped and
        // restarts playback from frame 0.
        if (visual == currentVisual && visual != Visual.Connected) return
        when (visual) {
            Visual.Disconnected -> {
                // Clearing the flag means a decode that finishes after a disconnect will not jump
                // to the connected animation.
                pendingShowConnected = false
                stopConnectedPlayback()
                stopRadar()
                image.setImageResource(R.drawable.locust_disconnected)
                currentVisual = Visual.Disconnected
            }

            Visual.Connecting -> {
                stopConnectedPlayback()
                image.setImageResource(R.drawable.locust_connecting)
                startRadar()
                currentVisual = Visual.Connecting
                preloadConnectedFrames()
            }

            Visual.Connected -> switchToConnected()
        }
        invalidate()
    }

    private fun switchToConnected() {
        val sequence = frames.get()
        // With no frames, nothing changes and the current visual stays as it is.
        if (sequence.isEmpty()) return
        stopRadar()
        frameIndex = 0
        // Setting this to now keeps frame 0 on screen for a full interval before the loop moves to
        // the next frame.
        lastFrameAt = SystemClock.uptimeMillis()
        image.setImageBitmap(sequence[0])
        currentVisual = Visual.Connected
        pendingShowConnected = false
        playingConnected = true
        startFrameLoop()
        invalidate()
    }

    private fun preloadConnectedFrames() {
        if (framesReady.get() && frames.get().isNotEmpty()) {
            if (pendingShowConnected) switchToConnected()
            return
        }
        decodeExecutor.execute {
            try {
                val sequence = decodeFrameSequence(context)
                frames.set(sequence.bitmaps)
                frameIntervalMs = sequence.frameIntervalMs
                framesReady.set(true)
                // pendingShowConnected is checked on the UI thread after decoding, so a disconnect
                // that happens meanwhile still wins.
                post {
                    if (pendingShowConnected) switchToConnected()
                }
            } catch (e: Exception) {
                // Fall back to a single static frame when the sequence can't be decoded
                post {
                    // The bitmap is taken from the drawable resource; if that drawable is not a
                    // BitmapDrawable, framesReady stays false and a later preload tries decoding
                    // again.
                    image.setImageResource(R.drawable.locust_connected_first)
                    (image.drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
                        frames.set(listOf(bitmap))
                        framesReady.set(true)
                        if (pendingShowConnected) switchToConnected()
                    }
                }
            }
        }
    }

    private fun startFrameLoop() {
        stopFrameLoopOnly()
        val callback = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Returning without reposting ends the loop, which also happens when the sequence
                // is empty.
                if (!playingConnected) return
                val sequence = frames.get()
                if (sequence.isEmpty()) return

                val now = SystemClock.uptimeMillis()
                // With an 83 ms interval and vsyncs about 16.7 ms apart, the frame moves on
                // roughly every fifth callback; with 24 frames, index 23 wraps to 0.
                if (now - lastFrameAt >= frameIntervalMs) {
                    lastFrameAt = now
                    frameIndex = (frameIndex + 1) % sequence.size
                    image.setImageBitmap(sequence[frameIndex])
                    image.invalidate()
                    image.setBackgroundColor(Color.TRANSPARENT)
                }
                // The callback posts itself again, so it runs every vsync until stopFrameLoopOnly
                // removes it.
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
        choreographerCallback = callback
        Choreographer.getInstance().postFrameCallback(callback)
    }

    /**
     * Leaves playingConnected alone, so startFrameLoop can use this to replace a running callback
     * without stopping playback.
     */
    private fun stopFrameLoopOnly() {
        choreographerCallback?.let { callback ->
            Choreographer.getInstance().removeFrameCallback(callback)
        }
        choreographerCallback = null
    }

    private fun stopConnectedPlayback() {
        playingConnected = false
        stopFrameLoopOnly()
    }

    private fun startRadar() {
        showRadar = true
        // Cancelling first prevents two animators from updating radarProgress at the same time.
        radarAnimator?.cancel()
        // Each run moves progress from 0 to 1 linearly over 1.6 s and repeats forever, redrawing
        // the view on every update.
        radarAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                radarProgress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopRadar() {
        showRadar = false
        radarAnimator?.cancel()
        radarAnimator = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!showRadar) return
        val cx = width / 2f
        // The rings are centred horizontally and at 42% of the height.
        val cy = height * 0.42f
        val maxRadius = minOf(width, height) * 0.42f
        repeat(3) { ring ->
            val phase = (radarProgress + ring / 3f) % 1f
            // Phase 0 gives 35% of maxRadius and phase 1 gives 100%, so each ring grows outward.
            val radius = maxRadius * (0.35f + 0.65f * phase)
            // Alpha fades from 180 to 0 as a ring grows, overriding the 160 set when the paint was
            // created; phase 0.5 gives 90.
            radarPaint.alpha = ((1f - phase) * 180).toInt().coerceIn(0, 180)
            canvas.drawCircle(cx, cy, radius, radarPaint)
        }
    }

    /**
     * Removes the Choreographer callback and cancels the animator so neither keeps firing after
     * the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        stopConnectedPlayback()
        stopRadar()
        super.onDetachedFromWindow()
    }

    companion object {
        const val CONNECTED_ASSET_DIR = "connected_frames"
        const val CONNECTED_FIRST_NAME = "locust_connected_first"
        const val BROKEN_ANIM_WEBP_NAME = "locust_connected_anim"
        const val OBSOLETE_CONNECTED_NAME = "locust_connected"

        @Throws(IOException::class, JSONException::class)
        fun decodeFrameSequence(context: Context): DecodedSequence {
            val assets = context.assets
            val manifestText = assets.open("$CONNECTED_ASSET_DIR/manifest.json")
                .use { it.bufferedReader().readText() }
            val manifest = JSONObject(manifestText)
            val fps = manifest.optInt("fps", 12).coerceAtLeast(1)
            val frameCount = manifest.optInt("frameCount", 0)
            require(frameCount > 0) { "connected frameCount missing" }

            val options = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPremultiplied = true
            }
            val bitmaps = ArrayList<Bitmap>(frameCount)
            for (index in 0 until frameCount) {
                // The index is zero-padded to three digits: 7 gives frame_007.webp, while 1234
                // stays frame_1234.webp.
                val name = "$CONNECTED_ASSET_DIR/frame_${index.toString().padStart(3, '0')}.webp"
                assets.open(name).use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream, null, options)
                        ?: error("failed to decode $name")
                    bitmaps.add(bitmap)
                }
            }
            // Integer division: 12 fps gives 83 ms and 30 fps gives 33 ms; above 1000 fps the
            // interval becomes 0, so a new frame is shown on every vsync.
            return DecodedSequence(bitmaps = bitmaps, frameIntervalMs = 1000L / fps)
        }
    }
}

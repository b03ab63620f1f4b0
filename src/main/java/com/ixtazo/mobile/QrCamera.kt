/*
 * Streams the back-facing camera, or the first camera if none faces back, into a TextureView
 * preview and an ImageReader at once, and decodes a QR code from each frame's luminance plane on a
 * worker thread. start waits for the view's texture, open picks a size and opens the camera, and
 * the camera callbacks build a capture session whose repeating request feeds both surfaces. The
 * first decoded text goes once to decoded on the main thread, and camera or session failures go to
 * failed through error. Either path then calls close, which returns early once closed is set and
 * releases everything on the worker.
 */
package com.ixtazo.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlin.math.max

@SuppressLint("MissingPermission")
internal class QrCamera(
    private val context: Context,
    internal val view: TextureView,
    private val decoded: (String) -> Unit,
    private val failed: () -> Unit,
) {
    /**
     * Runs the image listener, the session callbacks and close's cleanup, so cleanup cannot
     * overlap a frame being decoded.
     */
    private val thread = HandlerThread("LocalQrCamera").apply { start() }
    internal val worker = Handler(thread.looper)
    private val main = Handler(context.mainLooper)
    private val delivery = QrDelivery()

    /**
     * Written by close and read on the worker and main threads, and never reset to false, so every
     * callback checks it before acting.
     */
    @Volatile
    internal var closed = false
    /**
     * Used by transform until open replaces it with a size the camera supports.
     */
    internal var previewSize = Size(640, 480)
    private var sensorOrientation = 0
    private var reader: ImageReader? = null
    internal var device: CameraDevice? = null
    internal var capture: CameraCaptureSession? = null
    internal var surface: Surface? = null

    fun start() {
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) = open()
            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = transform()
            // Returning true lets the view release the texture, and losing the texture is reported
            // as a failure.
            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true.also { error() }
            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
        }
        // If the texture already exists, the available callback will not fire, so the camera is
        // opened directly.
        if (view.isAvailable) open()
    }

    /**
     * Scales the preview to cover the whole view with the centre kept, cropping the overflow, then
     * undoes the display rotation.
     */
    private fun transform() {
        val viewWidth = view.width.toFloat()
        val viewHeight = view.height.toFloat()
        if (viewWidth == 0f || viewHeight == 0f) return
        val rotation = view.display?.rotation
        val degrees = when (rotation) { Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0 }
        // The gap between sensor and display rotation decides whether the frame's width and height
        // swap on screen.
        val delta = (sensorOrientation - degrees + 360) % 360
        val rotated = delta == 90 || delta == 270
        val sourceWidth = if (rotated) previewSize.height.toFloat() else previewSize.width.toFloat()
        val sourceHeight = if (rotated) previewSize.width.toFloat() else previewSize.height.toFloat()
        // Taking the larger ratio fills the view and crops. For example, sensor 90, display 0 and
        // a 640x480 preview give a 480x640 source, and in a 1080x1920 view max(2.25, 3.0) is 3, so
        // the target rect is 1440x1920 starting at x = -180.
        val scale = max(viewWidth / sourceWidth, viewHeight / sourceHeight)
        // The texture already turns frames by the sensor orientation for the device's natural
        // orientation, so only the display rotation is undone, from the frame as it stands there.
        val turned = degrees == 90 || degrees == 270
        val naturalWidth = if (turned) sourceHeight else sourceWidth
        val naturalHeight = if (turned) sourceWidth else sourceHeight
        view.setTransform(Matrix().apply {
            setRectToRect(
                RectF(0f, 0f, viewWidth, viewHeight),
                RectF(
                    viewWidth / 2 - naturalWidth * scale / 2,
                    viewHeight / 2 - naturalHeight * scale / 2,
                    viewWidth / 2 + naturalWidth * scale / 2,
                    viewHeight / 2 + naturalHeight * scale / 2,
                ),
                Matrix.ScaleToFit.FILL,
            )
            // Rotates about the view centre after the rect mapping, so the scaled image turns in
            // place.
            postRotate(-degrees.toFloat(), viewWidth / 2, viewHeight / 2)
        })
    }

    @Suppress("DEPRECATION")
    private fun open() {
        // Without the camera permission it returns without calling failed, so neither callback
        // fires.
        if (closed || context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        try {
            val manager = context.getSystemService(CameraManager::class.java)!!
            val ids = manager.cameraIdList
            val id = ids.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids.firstOrNull() ?: throw IllegalStateException()
            val characteristics = manager.getCameraCharacteristics(id)
            sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val autoFocus = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.contains(
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
            ) == true
            val configuration = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: throw IllegalStateException()
            val preview = configuration.getOutputSizes(SurfaceTexture::class.java).toSet()
            // Size usable for both preview and YUV frames, closest in pixel count to 640x480
            previewSize = configuration.getOutputSizes(ImageFormat.YUV_420_888)
                .filterTo(mutableListOf()) {
                    // These bounds keep every frame within the limits QrFrame.fromPlane requires,
                    // so it does not reject frames for their size.
                    it in preview && it.width <= 1920 && it.height <= 1080 && it.width * it.height <= 2_097_152
                }
                .minByOrNull { abs(it.width * it.height - 307_200L) } ?: throw IllegalStateException()
            transform()
            // With room for only two images, acquireLatestImage drops older frames, so decoding
            // always works on the newest one.
            val image = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, 2).also { reader = it }
            image.setOnImageAvailableListener({ input ->
                val frame = try { input.acquireLatestImage() } catch (_: IllegalStateException) { null }
                frame?.use {
                    if (closed) return@use
                    val plane = it.planes[0]
                    val text = try {
                        // Plane 0 of YUV_420_888 is the luminance plane, which is all the decoder
                        // needs.
                        QrFrame.fromPlane(plane.buffer, it.width, it.height, plane.rowStride, plane.pixelStride).decode()
                    } catch (_: Exception) {
                        null
                    }
                    // Several frames can decode before close takes effect, but accept passes only
                    // the first. The main-thread check drops the result if an error closed the
                    // camera in between.
                    if (text != null && delivery.accept()) main.post { if (!closed) { decoded(text); close() } }
                }
            }, worker)
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // close's cleanup only closes what is stored in device, so a camera that opens
                    // after close would otherwise stay open.
                    if (closed) return camera.close()
                    device = camera
                    try {
                        val texture = view.surfaceTexture ?: throw IllegalStateException()
                        // Makes the texture's frames match previewSize, which transform assumes.
                        texture.setDefaultBufferSize(previewSize.width, previewSize.height)
                        val preview = Surface(texture).also { surface = it }
                        val outputs = listOf(preview, image.surface)
                        val callback = object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                if (closed) return session.close()
                                capture = session
                                try {
                                    val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                                        outputs.forEach { addTarget(it) }
                                        if (autoFocus) set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                    }
                                    // Both surfaces are targets, so every preview frame also
                                    // reaches the image reader.
                                    session.setRepeatingRequest(request.build(), null, worker)
                                } catch (_: Exception) {
                                    error()
                                }
                            }

                            override fun onConfigureFailed(session: CameraCaptureSession) {
                                session.close()
                                error()
                            }
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // The executor runs the session callbacks on the worker handler, the
                            // same thread the older overload uses.
                            camera.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs.map(::OutputConfiguration), Executor(worker::post), callback))
                        } else {
                            camera.createCaptureSession(outputs, callback, worker)
                        }
                    } catch (_: Exception) {
                        camera.close()
                        error()
                    }
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    error()
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    // Qualified because the error parameter shadows the method.
                    this@QrCamera.error()
                }
            }, main)
        } catch (_: Exception) {
            error()
        }
    }

    /**
     * Posting to the main thread puts failure on the same thread as decoded, and the closed check
     * stops failed from firing after a result or a second failure.
     */
    internal fun error() {
        main.post {
            if (!closed) {
                failed()
                close()
            }
        }
    }

    /**
     * Setting closed first makes pending frame, camera and session callbacks ignore their work.
     * Removing the listener stops a later texture loss from reporting a failure.
     */
    fun close() {
        if (closed) return
        closed = true
        view.surfaceTextureListener = null
        // Closes the session before the device and the reader before the surface.
        worker.post {
            capture?.close()
            capture = null
            device?.close()
            device = null
            reader?.close()
            reader = null
            surface?.release()
            surface = null
            // Quitting safely lets messages already due run before the thread stops.
            thread.quitSafely()
        }
    }
}

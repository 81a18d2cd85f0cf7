// Stand-in for the phone's back camera (a device), for the tests and the start under Robolectric.
// Not a camera: it describes one back camera to Robolectric's CameraManager (sizes, timestamp
// source), one AVC encoder and free storage, so that CameraX 1.5.3 opens it and binds Preview,
// VideoCapture and ImageCapture for real. No frames flow under Robolectric, so the device's own
// part of a capture is stood in where CameraX hands the result to the app: a photo becomes a
// solid-colour JPEG in the requested file, then onImageSaved; a recording ends in a small
// placeholder file and a Finalize event without error.
package stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import androidx.camera.core.ImageCapture
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.OutputOptions
import androidx.camera.video.OutputResults
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recording
import androidx.camera.video.RecordingStats
import androidx.camera.video.VideoRecordEvent
import androidx.core.util.Consumer
import java.nio.ByteBuffer
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers.ClassParameter

object BackCamera {
    /** Gives the phone its back camera, an AVC encoder and free storage under filesDir. */
    fun install(context: Context) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE),
            )
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
            val sizes = StreamConfigurationMapBuilder.newBuilder()
            // HAL formats (private, YUV, blob); the small sizes fit Robolectric's 320x470 display.
            for (s in listOf(Size(1920, 1080), Size(1280, 720), Size(640, 480), Size(320, 240), Size(176, 144))) {
                for (format in intArrayOf(0x22, 0x23, 0x21)) sizes.addOutputSize(format, s)
            }
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", chars)

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(true)
            .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel().apply {
                profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel51
            }))
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.android.avc.encoder").setIsEncoder(true).setCapabilities(caps).build(),
        )
        for (dir in listOf(context.filesDir, context.cacheDir)) ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000)
    }

    /** The camera's own part of a photo: the picture lands in the requested file. */
    @Implements(ImageCapture::class)
    class PhotoShutter {
        @Implementation
        fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
            val file = options.file!!
            ShadowStatFs.registerStats(file, 100_000, 100_000, 100_000)
            val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
            file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
        }
    }

    /**
     * The camera's own part of a recording. CameraX's Recorder runs for real, but with no frames
     * it ends with ERROR_NO_VALID_DATA; that end is handed on as the phone would: the file written
     * and a Finalize without error.
     */
    @Implements(PendingRecording::class)
    class VideoTape {
        @RealObject
        private lateinit var pending: PendingRecording

        @Implementation
        fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
            val options = PendingRecording::class.java.getMethod("getOutputOptions").invoke(pending) as OutputOptions
            val file = (options as FileOutputOptions).file
            ShadowStatFs.registerStats(file, 100_000, 100_000, 100_000)
            val handOn = Consumer<VideoRecordEvent> { event ->
                if (event is VideoRecordEvent.Finalize && event.error == VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA) {
                    file.writeBytes(ByteArray(4096) { (it % 251).toByte() })
                    listener.accept(finalized(options, event.recordingStats, Uri.fromFile(file)))
                } else {
                    listener.accept(event)
                }
            }
            return Shadow.directlyOn(
                pending, PendingRecording::class.java, "start",
                ClassParameter.from(Executor::class.java, executor), ClassParameter.from(Consumer::class.java, handOn),
            )
        }

        private fun finalized(options: OutputOptions, stats: RecordingStats, uri: Uri): VideoRecordEvent {
            val results = OutputResults::class.java.getDeclaredMethod("of", Uri::class.java)
                .apply { isAccessible = true }.invoke(null, uri)
            return VideoRecordEvent::class.java.getDeclaredMethod(
                "finalize", OutputOptions::class.java, RecordingStats::class.java, OutputResults::class.java,
            ).apply { isAccessible = true }.invoke(null, options, stats, results) as VideoRecordEvent
        }
    }

    /** MediaCodec with the persistent input surface CameraX's video encoder asks for. */
    @Implements(MediaCodec::class)
    class SurfaceEncoder : ShadowMediaCodec() {
        companion object {
            private val readers = ConcurrentHashMap<Surface, ImageReader>()

            /**
             * Valid, as a codec's own surface is: it takes over the surface of an image reader that
             * stands in for the codec's input queue. Under native graphics a surface without one
             * is invalid, CameraX refuses it, and the Recorder keeps resetting.
             */
            @JvmStatic
            @Implementation
            fun native_createPersistentInputSurface(): Surface {
                val surface = Class.forName("android.media.MediaCodec\$PersistentSurface", true, MediaCodec::class.java.classLoader)
                    .getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Surface
                val reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)
                surface.transferFrom(reader.surface)
                readers[surface] = reader
                return surface
            }

            @JvmStatic
            @Implementation
            fun native_releasePersistentInputSurface(surface: Surface) {
                readers.remove(surface)?.close()
            }
        }

        @Implementation
        fun native_setInputSurface(surface: Surface) {}

        /** A surface never yields data here: answer the end of input with an end-of-stream buffer. */
        @Implementation
        fun signalEndOfInputStream() {
            fun field(name: String) = ShadowMediaCodec::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
            @Suppress("UNCHECKED_CAST")
            (field("inputBuffersPendingDequeue") as BlockingQueue<Int>).remove(0)
            @Suppress("UNCHECKED_CAST")
            (field("inputBuffersPendingQueuing") as MutableList<Int>).remove(0)
            @Suppress("UNCHECKED_CAST")
            (field("inputBuffers") as Array<ByteBuffer>)[0].apply { clear(); put(0) }
            val info = MediaCodec.BufferInfo().apply {
                set(0, 1, (SystemClock.uptimeMillis() - 2_000) * 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
            ShadowMediaCodec::class.java.getDeclaredMethod("makeOutputBufferAvailable", Int::class.java, MediaCodec.BufferInfo::class.java)
                .apply { isAccessible = true }.invoke(this, 0, info)
        }
    }
}

/*
 * Encodes a list of bitmaps into an H.264 MP4 file. One loop feeds each frame to MediaCodec as a
 * YUV 4:2:0 image, then queues an end-of-stream buffer. In the same pass it drains the encoded
 * output into a MediaMuxer, whose single track is added once the codec reports its output format.
 * hasH264Encoder tells whether the device can encode at all.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.util.List;

/**
 * Encodes MP4s: H.264 through MediaCodec from YUV 4:2:0 frames, muxed by MediaMuxer.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class Mp4Encoder extends MediaEncoder {
    private static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Each dequeue waits at most 10 ms, so a single pass can service both the input side and the
     * output side without blocking on either.
     */
    private static final long TIMEOUT_US = 10000;

    Mp4Encoder() {
        super(MediaType.MP4);
    }

    /** Whether the device has an H.264 ("video/avc") encoder. */
    static boolean hasH264Encoder() {
        // MediaCodecList(REGULAR_CODECS) and getCodecInfos need API 21, so older devices report no
        // encoder and only GIF is produced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            for (String type : info.getSupportedTypes()) {
                if (info.isEncoder() && type.equalsIgnoreCase(AVC)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    void write(@NonNull List<Bitmap> frames, int frameRate, @NonNull File file) throws Exception {
        // Encoders take sizes in multiples of 16: the frames' edges are cropped to them.
        int width = frames.get(0).getWidth() & ~15;
        // The mask drops the low four bits, for example 1080 → 1072; 1920 stays 1920. Every later
        // size and the pixel reads use this cropped size.
        int height = frames.get(0).getHeight() & ~15;
        MediaFormat format = MediaFormat.createVideoFormat(AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // About 4 bits per pixel per second, for example 480 × 848 → 1,628,160 bps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // A key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(AVC);
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int[] pixels = new int[width * height];
            int queued = 0;
            int track = -1;
            // dequeueOutputBuffer fills info.flags, so the loop ends only after the codec emits
            // its end-of-stream buffer, which is after every queued frame has been drained.
            while ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                // queued runs up to frames.size() inclusive: the one extra slot carries the
                // end-of-stream marker. After that, no more input buffers are requested.
                int in = queued <= frames.size() ? codec.dequeueInputBuffer(TIMEOUT_US) : -1;
                if (in >= 0) {
                    // Presentation time in microseconds, for example frame 3 at 10 fps → 300000.
                    long timeUs = queued * 1000000L / frameRate;
                    if (queued < frames.size()) {
                        // A stride of width reads only the cropped top-left region into the reused
                        // array.
                        frames.get(queued).getPixels(pixels, 0, width, 0, 0, width, height);
                        fill(codec.getInputImage(in), pixels, width, height);
                        // A YUV 4:2:0 payload is full-size luma plus two quarter-size chroma
                        // planes, so width × height × 1.5 bytes.
                        codec.queueInputBuffer(in, 0, width * height * 3 / 2, timeUs, 0);
                    } else {
                        codec.queueInputBuffer(in, 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                    queued++;
                }
                int out = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // This arrives before any encoded sample, so the track exists and the muxer is
                // started before writeSampleData is reached.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // Codec-config buffers are not written as samples; that data already travels
                    // in the output format passed to addTrack.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    codec.releaseOutputBuffer(out, false);
                }
            }
            // stop finishes the MP4; the finally block releases both codec and muxer even when
            // encoding throws.
            muxer.stop();
        } finally {
            codec.release();
            muxer.release();
        }
    }

    /** Writes ARGB pixels into the codec's YUV 4:2:0 image (BT.601), whatever its plane layout. */
    private static void fill(Image image, int[] pixels, int width, int height) {
        // Integer BT.601 limited range. For white (255,255,255): Y = ((220 × 255 + 128) >> 8) + 16
        // = 235, and both chroma values = 128.
        Image.Plane[] planes = image.getPlanes();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                put(planes[0], x, y, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is sampled once per 2 × 2 block, at the even x and y positions only.
                if (((x | y) & 1) == 0) {
                    put(planes[1], x / 2, y / 2, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    put(planes[2], x / 2, y / 2, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    private static void put(Image.Plane plane, int x, int y, int value) {
        // Row and pixel strides address both planar and interleaved layouts; the absolute put
        // leaves the buffer position unchanged.
        plane.getBuffer().put(y * plane.getRowStride() + x * plane.getPixelStride(), (byte) value);
    }
}

/*
 * Encodes a two-frame recording with the first registered encoder, catching the file through a
 * stubbed ApiClient. It then checks the GIF's frame delays and colours, the content URI the file
 * provider serves, and that a fixed colour table restricts the colours. A small block walker turns
 * the bytes into one flat list.
 */
package co.garlador.garlador;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.*;

import okio.Okio;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gifHoldsTheFramesAndIsServed() throws Exception {
        TestSupport.reset();
        File file = encode();
        byte[] gif = Files.readAllBytes(file.toPath());
        // Per frame: delay (cs), colour, black padding.
        assertEquals(Arrays.asList(20, Color.RED, Color.BLACK, 20, Color.BLUE, Color.BLACK), frames(gif));
        assertEquals(Color.RED, BitmapFactory.decodeByteArray(gif, 0, gif.length).getPixel(0, 0));

        Uri uri = GarladorFileProvider.getUriForFile(context, "co.garlador.garlador.garlador_file_provider", file);
        assertEquals("image/gif", context.getContentResolver().getType(uri));
        // Left open: Robolectric's close fails on JDK 17.
        assertArrayEquals(gif, Okio.buffer(Okio.source(context.getContentResolver().openInputStream(uri))).readByteArray());
        try {
            // An authority the provider doesn't know makes getUriForFile throw
            // NullPointerException.
            GarladorFileProvider.getUriForFile(context, "unknown", file);
            fail();
        } catch (NullPointerException expected) {
        }

        // A colour table limits the colours.
        int[] colors = {Color.BLACK, 0xFF000080, 0xFF800000, Color.WHITE}; // sorted
        GifEncoder.colorTable = new GifColorTable(colors);
        for (int c : frames(Files.readAllBytes(encode().toPath()))) {
            // Values are delays or table colours; binarySearch needs colors sorted in signed int
            // order, as listed.
            assertTrue(c == 20 || Arrays.binarySearch(colors, c) >= 0);
        }
    }

    /** Encodes a red and a blue frame taken at 5 a second; the file uploaded. */
    private File encode() throws Exception {
        final BlockingQueue<File> uploaded = new LinkedBlockingQueue<>();
        // Captures the encoded file instead of uploading it.
        ApiClient client = new ApiClient("k", "a", new DeviceIdentity(context), "http://localhost/", "p", null, null, null) {
            @Override
            void uploadMedia(Context c, MediaType type, File file, Share share) {
                uploaded.add(file);
            }
        };
        Recording recording = new Recording("r") {
            @Override
            List<Bitmap> getFrames() {
                return Arrays.asList(Bitmap.createBitmap(new int[]{Color.RED}, 1, 1, ARGB_8888),
                        Bitmap.createBitmap(new int[]{Color.BLUE}, 1, 1, ARGB_8888));
            }

            @Override
            int getFrameRate() {
                return 5;
            }
        };
        // At 5 frames a second each frame lasts 200 ms, which is the 20 cs delay expected above.
        MediaEncoder.getEncoders().get(0).encode(context, recording, null, null, client, null);
        return uploaded.poll(10, TimeUnit.SECONDS);
    }

    /** The frames' delays (cs), local colour tables. */
    private static List<Integer> frames(byte[] b) {
        assertEquals("GIF89a", new String(b, 0, 6));
        List<Integer> frames = new ArrayList<>();
        // Starts past the 6-byte header and 7-byte screen descriptor, assuming no global table,
        // and stops at the GIF trailer byte.
        for (int p = 13; b[p] != 0x3B; p++) {
            if (b[p] == 0x21) {
                if (b[p + 1] == (byte) 0xF9) {
                    // In a graphic control extension the little-endian delay sits 4 and 5 bytes
                    // past the introducer; p += 2 then skips the introducer and label.
                    frames.add(b[p + 4] & 255 | (b[p + 5] & 255) << 8);
                }
                p += 2;
            } else {
                // Other blocks are read as image descriptors: packed bits N give 2 << N three-byte
                // colours, two for N = 0.
                for (int n = 2 << (b[p + 9] & 7), q = p += 10; p < q + 3 * n; p += 3) {
                    frames.add(0xFF000000 | (b[p] & 255) << 16 | (b[p + 1] & 255) << 8 | b[p + 2] & 255);
                }
                // Skips the LZW minimum code size byte before the data sub-blocks.
                p++;
            }
            // Skips sub-blocks by their length bytes up to the zero terminator, which the loop's
            // p++ steps over.
            while (b[p] != 0) {
                p += (b[p] & 255) + 1;
            }
        }
        return frames;
    }
}

/*
 * Writes a list of bitmaps to a looping GIF file through com.squareup.gifencoder. When the static
 * colorTable is set, every frame is Floyd–Steinberg dithered onto that palette before being added;
 * otherwise frames go in as they are.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.squareup.gifencoder.Color;
import com.squareup.gifencoder.FloydSteinbergDitherer;
import com.squareup.gifencoder.Image;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Encodes GIFs, looping forever.
 */
class GifEncoder extends MediaEncoder {
    /** A host-given palette that every frame is mapped to, or null for the encoder's own. */
    static volatile GifColorTable colorTable;

    GifEncoder() {
        super(MediaType.GIF);
    }

    @Override
    void write(@NonNull List<Bitmap> frames, int frameRate, @NonNull File file) throws Exception {
        Set<Color> palette = null;
        // Read once per write so that a palette set mid-encode can't apply to only some frames;
        // the set drops duplicate colours.
        GifColorTable table = colorTable;
        if (table != null) {
            palette = new HashSet<>();
            for (int color : table.colors) {
                palette.add(Color.fromRgbInt(color));
            }
        }
        // Integer milliseconds per frame: 30 fps gives 1000/30 = 33 ms, and a frameRate of 0
        // throws ArithmeticException.
        ImageOptions options = new ImageOptions().setDelay(1000 / frameRate, TimeUnit.MILLISECONDS);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // The canvas size comes from the first frame; an empty list throws here.
            Bitmap first = frames.get(0);
            // The last argument, 0, is the loop count that makes the GIF repeat forever.
            com.squareup.gifencoder.GifEncoder gif = new com.squareup.gifencoder.GifEncoder(out, first.getWidth(), first.getHeight(), 0);
            for (Bitmap frame : frames) {
                int width = frame.getWidth();
                // Pixels are read row by row, with the stride equal to the width, into one ARGB
                // array.
                int[] pixels = new int[width * frame.getHeight()];
                frame.getPixels(pixels, 0, width, 0, 0, width, frame.getHeight());
                Image image = Image.fromRgb(pixels, width);
                // The encoder keeps a frame's own colours up to 256, so the table is applied here.
                gif.addImage(palette == null ? image : FloydSteinbergDitherer.INSTANCE.dither(image, palette), options);
            }
            // Writes the GIF trailer; the try block closes the stream whether or not this is
            // reached.
            gif.finishEncoding();
        }
    }
}

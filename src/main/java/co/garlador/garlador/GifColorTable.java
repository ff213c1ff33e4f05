package co.garlador.garlador;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

/**
 * A host-given GIF palette: every frame of an encoded GIF is mapped to these colours only.
 */
@Keep
public class GifColorTable {
    final int[] colors;

    /** @param colors the palette's colours as ARGB ints (alpha ignored), at most 256 */
    public GifColorTable(@NonNull int... colors) {
        this.colors = colors;
    }
}

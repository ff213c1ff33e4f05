package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * A host-given GIF palette. SKELETON: to be written.
 */
@Keep
public class GifColorTable {
}

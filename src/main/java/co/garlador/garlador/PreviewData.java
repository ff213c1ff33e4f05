package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * A recording's frames and their timing, for a preview. SKELETON: to be written.
 */
@Keep
public class PreviewData {
}

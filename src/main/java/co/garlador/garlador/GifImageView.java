package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Plays back a preview's frames. SKELETON: to be written.
 */
@Keep
public class GifImageView extends View {
    public GifImageView(@NonNull Context context, @NonNull PreviewData data) {
        super(context);
    }
}

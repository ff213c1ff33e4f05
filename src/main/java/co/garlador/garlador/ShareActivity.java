package co.garlador.garlador;

import android.app.Activity;

/**
 * Shows the chooser and reports its outcome. SKELETON: to be written.
 */
public class ShareActivity extends Activity {
    static long startTime;
}

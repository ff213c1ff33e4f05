/*
 * Shows a plain blue view, starts Garlador with the config string from the launching intent and
 * records that view. One second later a single runnable stops the recording and then opens a share
 * with a fixed message.
 */
package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import co.garlador.garlador.Garlador;
import co.garlador.garlador.ShareConfig;

/**
 * A host app: starts Garlador, records its own view for a moment, stops and shares.
 */
public class ExampleActivity extends Activity {
    /** The Garlador app config string. */
    public static final String EXTRA_CONFIG = "config";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.rgb(30, 120, 200));
        setContentView(view);

        final Garlador garlador = Garlador.start(this, getIntent().getStringExtra(EXTRA_CONFIG));
        garlador.startRecording(view);
        // postDelayed runs the runnable on the main thread after 1000 ms, so the recording covers
        // about one second of the view.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                garlador.stopRecording();
                garlador.share(ExampleActivity.this, new ShareConfig().message("Look at this!"));
            }
        }, 1000);
    }
}

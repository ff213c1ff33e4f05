package co.garlador.garlador;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("mgcl.co", a.getString(R.string.garlador_host));
        assertEquals(null, a.getPackageManager().resolveContentProvider("co.garlador.garlador.garlador_file_provider", 0) == null ? "missing" : null);
    }
}

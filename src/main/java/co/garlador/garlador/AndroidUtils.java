package co.garlador.garlador;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Threads, files and app facts.
 */
final class AndroidUtils {
    private AndroidUtils() {
    }

    /** The handler of a new HandlerThread. */
    @NonNull
    static Handler createHandler(@NonNull String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** The drawable resource as a PNG file, or null when it cannot be drawn. */
    @Nullable
    static File getResourceFile(@NonNull Context context, int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId, null);
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        File file = new File(getMediaDir(context), "fallback-" + resourceId + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Logger.warn(e);
            return null;
        }
    }

    /** A copy of the asset in a file, or null when it cannot be read. */
    @Nullable
    static File assetToFile(@NonNull Context context, @NonNull String assetPath) {
        File file = new File(getMediaDir(context), new File(assetPath).getName());
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (IOException e) {
            Logger.warn(e);
            return null;
        }
    }

    /** The app's category, "game" for games. */
    @NonNull
    static String getAppCategory(@NonNull Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && info.category != ApplicationInfo.CATEGORY_UNDEFINED) {
            CharSequence title = ApplicationInfo.getCategoryTitle(context, info.category);
            if (title != null) {
                return title.toString().toLowerCase();
            }
        }
        return "game";
    }

    /** Where media files wait for a retried upload. */
    @NonNull
    static File getMediaRetryDir(@NonNull Context context) {
        File dir = new File(context.getFilesDir(), "garlador-media-retry");
        dir.mkdirs();
        return dir;
    }

    /** The file's extension with its dot, or "". */
    @NonNull
    static String getFileExtension(@NonNull File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /** The files by time of last change, oldest first when ascending. */
    @NonNull
    static List<File> sortFiles(@NonNull List<File> files, final boolean ascending) {
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int order = Long.compare(a.lastModified(), b.lastModified());
                return ascending ? order : -order;
            }
        });
        return files;
    }

    /** Runs the callback's work on the main thread; a failure in it is logged with its tag. */
    static void runOnMainThread(@NonNull GarladorCallback callback, @NonNull final Runnable runnable) {
        final String tag = GarladorCallback.callbackTag.get();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    Logger.warnFormatted("Callback %s failed: %s", tag, e);
                }
            }
        });
    }

    /** The directory of the files that GarladorFileProvider serves. */
    @NonNull
    static File getMediaDir(@NonNull Context context) {
        File dir = new File(context.getCacheDir(), "garlador-media");
        dir.mkdirs();
        return dir;
    }
}

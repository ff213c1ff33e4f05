package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The Garlador SDK.
 *
 */
public class Garlador {

    /**
     * Written and read through double-checked locking in start(), so volatile makes a fully
     * constructed instance visible to threads that skip the lock.
     */
    private static volatile Garlador instance;
    /**
     * Holds only the most recent Garlador link received before start(). A later link overwrites an
     * earlier one, and the next start() replays it and clears it.
     */
    private static Uri pendingDeepLink;
    /**
     * Read only by the constructor, which resets the device identity and clears the flag. Setting
     * it after the singleton exists changes nothing in this process.
     */
    private static boolean identityReset = false;

    private final Object lock = new Object();

    private final Context appContext;
    private final ClientStorage clientStorage;
    private final ApiClient apiClient;
    private final EventTracker eventTracker;
    private final SessionManager sessionManager;
    private final RecordingManager recordingManager;
    private final ShareManager shareManager;
    private final AppStateMonitor appStateMonitor;
    private final DeepLinkHandler deepLinkHandler;
    private ReferralCode lastReferralCode;

    
    /**
     * Built only through start(), which runs it under the class lock. The Diagnostics, API client,
     * event tracker and component steps run in dependency order, and any RuntimeException escapes
     * to start().
     */
    Garlador(@NonNull final Context c, @NonNull String apiKey, @NonNull GarladorConfig garladorConfig) {

        // Diagnostics is set up first so that later failures in this constructor can already be
        // reported.
        Diagnostics.setPackageName(c.getPackageName());
        Diagnostics.initialize();

        AppConfig appDescriptor = AppConfig.parse(apiKey);

        appContext = c.getApplicationContext();

        final ComponentFactory componentFactory = ComponentFactory.getInstance(appContext);
        final SharedPreferences preferences = componentFactory.getPreferences();
        clientStorage = componentFactory.getClientStorage();

        DeviceIdentity identity = new DeviceIdentity(c);

        // The reset has to happen before the identity is handed to the API client below, so the
        // client never sees the old identity.
        if (identityReset) {
            identity.reset();
            identityReset = false;
        }

        // Initialize the local time offset from shared prefs
        long timeOffset = preferences.getLong("garlador-local-time-offset", 0);
        // Defaults to an offset of 0 when no offset has been stored yet.
        ClockOffset.setLocalTimeOffset(timeOffset);

        String packageName = appContext.getPackageName();
        // "NA" is sent to the API client when the package manager cannot resolve this package.
        String packageVersion = "NA";
        try {
            packageVersion = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) { /* Ignored */ }

        apiClient = componentFactory.createApiClient(appDescriptor.getApiKey(), appDescriptor.getAppId(), identity, "https://api.service.example", packageName, packageVersion, garladorConfig.getWrapper(), garladorConfig.getWrapperVersion());
        eventTracker = new EventTracker(appDescriptor.getEventsUrl(), clientStorage, preferences, garladorConfig.getBaseEventListener());
        // The tracker can only be attached once it exists, which is why the client and the tracker
        // are created in two steps.
        apiClient.setEventTracker(eventTracker);

        // From here on, diagnostics can go out through the API client.
        Diagnostics.setApiClient(apiClient);

        sessionManager = componentFactory.getSessionManager();
        componentFactory.startServices();

        recordingManager = componentFactory.getRecordingManager();
        shareManager = componentFactory.getShareManager();

        // Each return to the foreground retries pending media uploads and shares, then refreshes
        // the session.
        appStateMonitor = new AppStateMonitor(appContext, new AppStateMonitor.StateChangeListener() {
            @Override
            public void onForeground() {
                shareManager.retryMediaUploads();
                shareManager.retryPendingShares();
                sessionManager.refresh();
            }
        });
        apiClient.setStateListener(appStateMonitor);

        deepLinkHandler = componentFactory.getDeepLinkHandler(appContext);

        // Register an activity lifecycle observer, and replay the lifecycle for an Activity we were started from:
        ActivityLifecycleObserver lifecycleObserver = new ActivityLifecycleObserver(deepLinkHandler);
        ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleObserver);
        // The observer is registered after the launching Activity was already created, started and
        // resumed, so it would miss those callbacks. They are replayed here with a null saved
        // state.
        if (c instanceof Activity) {
            lifecycleObserver.onActivityCreated((Activity) c, null);
            lifecycleObserver.onActivityStarted((Activity) c);
            lifecycleObserver.onActivityResumed((Activity) c);
        }

        String appVersion = getAppVersionName(c);
        if (appVersion != null) {
            TrackedEvent.report(appVersion);
        }

        // Only from API 22 is the chooser's selected share target broadcast back through this
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            appContext.registerReceiver(new IntentSelectedReceiver(shareManager), new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        }

        // Set the base event listener of our event bus
        componentFactory.getEventBus().setBaseEventListener(garladorConfig.getBaseEventListener());
    }

    /**
     * Runs once, only on the thread whose start() call created the instance, and outside the class
     * lock.
     */
    private void scheduleBackgroundTasks() {
        appStateMonitor.start();

        apiClient.execute(new Runnable() {
            @Override
            public void run() {
                GarladorUtils.trackDeviceInfo(GarladorUtils.readDeviceInfo(appContext));
            }
        });
        shareManager.post(new Runnable() {
            @Override
            public void run() {
                // The installation check is skipped while a recording is active.
                if (!recordingManager.isActive()) {
                    GarladorUtils.checkInstallation(appContext.getApplicationContext());
                }
                GarladorUtils.reportSessionInfo(GarladorUtils.getSessionInfo(appContext));
            }
        });
    }

    @Nullable
    private String getAppVersionName(@NonNull  Context c) {
        String versionName = null;
        try {
            versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
        }
        return versionName;
    }

    /**
     * Starts the Garlador SDK. Deep links are passed to the SDK with {@link #handleDeepLink(Uri)}.
     *
     * @param context Your Android {@link Context}.
     * @param apiKey  Garlador app config.
     * @return Singleton Garlador instance to be used with the rest of the API.
     */
    @Keep
    public static @Nullable Garlador start(@NonNull Context context, @NonNull String apiKey) {
        return start(context, apiKey, new GarladorConfig());
    }

    /**
     * A variant of {@link #start(Context, String)} that takes an optional event listener.
     *
     * @param context  Your Android {@link Context}.
     * @param apiKey   Garlador app config.
     * @param listener Receives the events.
     * @return Singleton Garlador instance to be used with the rest of the API.
     * @deprecated Refactored into {@link #start(Context, String, GarladorConfig)}
     */
    @Deprecated
    @Keep
    public static @Nullable Garlador start(@NonNull Context context, @NonNull String apiKey, @Nullable OnEventsReceivedListener listener) {
        return start(context, apiKey, listener, null, null);
    }

    /**
     * A variant of {@link #start(Context, String, GarladorConfig)} that takes an optional event listener and optional wrapper data.
     *
     * @param context        Your Android {@link Context}.
     * @param apiKey         Garlador app config.
     * @param listener       Receives the events.
     * @param wrapperId      Identifying name of a wrapping SDK built on Garlador.
     * @param wrapperVersion Version of the above.
     * @return Singleton Garlador instance to be used with the rest of the API.
     * @deprecated Refactored into {@link #start(Context, String, GarladorConfig)}
     */
    @Deprecated
    @Keep
    public static @Nullable Garlador start(@NonNull Context context, @NonNull String apiKey, @Nullable final OnEventsReceivedListener listener, @Nullable String wrapperId, @Nullable String wrapperVersion) {
        GarladorConfig garladorConfig = new GarladorConfig();

        // Before initializing, attach our legacy listener to the config if one was supplied:
        if (wrapperId != null && wrapperVersion != null) {
            garladorConfig.wrapper(wrapperId, wrapperVersion);
        }
        if (listener != null) {
            // A static flag, so it stays set for the whole process once any legacy listener has
            // been passed.
            EventTracker.legacyListenerAttached = true;
            garladorConfig.eventListener(new EventListener() {
                @Override
                public void linkClicked(@NonNull LinkClickedEvent event) {
                    // String concatenation turns a null path into the text "null" instead of
                    // passing null on.
                    Event legacyEvent = new Event(EventType.LINK_CLICKED, false, new Event.EventLinkData("" + event.getUrl().getPath(), event.getReferralCode()));
                    listener.onEventsReceived(Collections.singletonList(legacyEvent));
                }

                @Override
                public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
                    // With no share, the path stays null and becomes "null" below, and the
                    // referral code stays null.
                    String urlPath = null;
                    ReferralCode referralCode = null;
                    Share share = event.getShare();
                    if (share != null) {
                        urlPath = share.getUrl().getPath();
                        referralCode = share.getReferralCode();
                    }

                    Event legacyEvent = new Event(EventType.RECEIVED_SHARE_OPENED, event.isFirstSession(), new Event.EventLinkData("" + urlPath, referralCode));
                    legacyEvent.setShare(share);
                    legacyEvent.setCreatedAt(event.getCreatedAt());
                    legacyEvent.getData().put("senderUserId", event.getSenderUserId());

                    listener.onEventsReceived(Collections.singletonList(legacyEvent));
                }

                @Override
                public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
                    String urlPath = null;
                    ReferralCode referralCode = null;
                    Share share = event.getShare();
                    if (share != null) {
                        urlPath = share.getUrl().getPath();
                        referralCode = share.getReferralCode();
                    }

                    Event legacyEvent = new Event(EventType.SENT_SHARE_OPENED, event.isFirstSession(), new Event.EventLinkData("" + urlPath, referralCode));
                    legacyEvent.setShare(share);
                    legacyEvent.setCreatedAt(event.getCreatedAt());
                    legacyEvent.getData().put("receiverUserId", event.getReceiverUserId());

                    listener.onEventsReceived(Collections.singletonList(legacyEvent));
                }
            });
        }
        return start(context, apiKey, garladorConfig);
    }

    /**
     * The full Garlador initializer. Takes a config with optional hooks and parameters.
     *
     * @param context      Your Android {@link Context}.
     * @param apiKey       Garlador app config.
     * @param garladorConfig Config object containing optional hooks and wrapper data.
     * @return Singleton Garlador instance to be used with the rest of the API.
     */
    @Keep
    public static @Nullable Garlador start(@NonNull Context context, @NonNull String apiKey, @Nullable GarladorConfig garladorConfig) {
        long t = System.nanoTime();
        try {
            if (instance == null) {
                // Background tasks are started outside the lock, and only by the thread that
                // created the instance, so they run exactly once.
                boolean shouldScheduleBackgroundTasks = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        if (garladorConfig == null) {
                            garladorConfig = new GarladorConfig();
                        }
                        instance = new Garlador(context, apiKey, garladorConfig);
                        shouldScheduleBackgroundTasks = true;
                    }
                }
                if (shouldScheduleBackgroundTasks) {
                    instance.scheduleBackgroundTasks();
                }
            }
            // Runs on every successful start(), which replays a link saved by handleDeepLink
            // before the SDK was ready.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }
            Diagnostics.logTiming("start", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
        return instance;
    }

    /**
     * Handles deep link {@link Uri}s. A link received before start is saved and handled
     * by the next {@link #start(Context, String)}.
     *
     * @param uri an Android {@link Uri} - typically provided by host app's Activity.
     * @return boolean indicating if the {@link Uri} was handled by Garlador
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri uri) {
        long t = System.nanoTime();
        try {
            if (uri != null) {
                if (!GarladorUtils.isGarladorUri(uri)) {
                    Log.d("Garlador", String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
                } else {
                    Garlador instance = getInstance();
                    if (instance == null) {
                        // Returning false here tells the host app the link was not handled yet.
                        pendingDeepLink = uri;
                        Diagnostics.logDebug("Saving pre-start() url for later");
                    } else {
                        Event.EventLinkData data = Event.fromUri(uri, instance.clientStorage);
                        LinkClickedEvent clickedEvent = new LinkClickedEvent(Uri.parse(data.url), data.referralCode);
                        // The referral code is stored before the handler and the tracker run, so
                        // it is set even if either of them throws.
                        instance.lastReferralCode = data.referralCode;

                        instance.deepLinkHandler.handle(uri, true);
                        instance.eventTracker.track(clickedEvent);

                        Diagnostics.logTiming("handleDeepLink", t);
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
        return false;
    }

    /**
     * Starts to record frames.
     */
    @Keep
    public void startRecording(@Nullable View activityView) {
        startRecording(activityView, null);
    }

    /**
     * A variant of {@link #startRecording(View)} that takes a {@link RecordingConfig}.
     */
    @Keep
    public void startRecording(@Nullable View activityView, @Nullable RecordingConfig config) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return;
        }

        long t = System.nanoTime();
        try {
            recordingManager.startRecording(activityView, config);
            Diagnostics.logTiming("startRecording", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Stops recording frames.
     */
    @Keep
    public void stopRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return;
        }

        long t = System.nanoTime();
        try {
            recordingManager.stopRecording();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Above API 25 only, stopping a recording also starts periodic share refreshes.
                shareManager.refreshPeriodically();
            }
            Diagnostics.logTiming("stopRecording", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Register a score change of +1 that affects the recording.
     */
    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Register a score change that affects the recording.
     *
     * @param scoreChange The score change to register
     */
    @Keep
    public void registerScoreChange(int scoreChange) {
        long t = System.nanoTime();
        recordingManager.registerScoreChange(scoreChange);
        Diagnostics.logTiming("registerScoreChange", t);
    }

    /**
     * Creates a view which plays back a preview of the recording.
     * <p/>
     * It may return null if no preview could be created.
     *
     */
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("");
    }

    /**
     * Creates a view which plays back a preview of a recording. Pauses the recording first.
     * <p/>
     * It may return null if no preview could be created.
     *
     * @param recordingId Which recordingId to preview
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return null;
        }

        // The pause happens before timing starts, and it stays in effect even when no preview can
        // be built.
        pauseRecording();

        long t = System.nanoTime();
        try {
            PreviewData data = getPreviewDataForRecording(recordingId);
            if (data != null) {
                GifImageView view = new GifImageView(appContext, data);
                Diagnostics.logTiming("renderPreviewOfGif", t);
                return view;
            }
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
        return null;
    }

    /**
     * Gets the number of frames in a recording
     *
     * @param recordingId Which recordingId to get the number of frames from
     */
    @Keep
    public int getNumberOfFrames(@Nullable String recordingId) {
        long t = System.nanoTime();
        try {
            return recordingManager.getNumberOfFrames(recordingId);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
            // Returns 0 frames on failure. The timing is logged in finally, so it is recorded on
            // both paths.
            return 0;
        } finally {
            Diagnostics.logTiming("getNumberOfFrames", t);
        }
    }

    /**
     * Gets the score of a recording, or -1 if there is none
     *
     * @param recordingId Which recordingId to get the score from
     */
    @Keep
    public int getRecordingScore(@Nullable String recordingId) {
        long t = System.nanoTime();
        try {
            RecordingInfo recording = recordingManager.getRecording(recordingId);
            if (recording == null) {
                Diagnostics.logInfo("No recording");
                // -1 is returned both when there is no recording and when the lookup throws.
                return -1;
            }
            return recording.getScore();
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.logTiming("getRecordingScore", t);
        }
        return -1;
    }

    /**
     * Gets the recording's framerate
     *
     * @param recordingId Which recordingId to get the framerate from
     */
    @Keep
    public int getFrameRate(@Nullable String recordingId) {
        long t = System.nanoTime();
        try {
            return recordingManager.getFrameRate(recordingId);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
            // Returns the steady frame rate when the lookup throws.
            return RecordingManager.FRAME_RATE;
        } finally {
            Diagnostics.logTiming("getFrameRate", t);
        }
    }

    /**
     * Creates the preview data of a recording.
     *
     */
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return null;
        }

        Diagnostics.beginTiming("preview");
        try {
            return recordingManager.createPreview(recordingId, eventTracker.getSessionId());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endTiming();
        }
        return null;
    }

    /**
     * Sets the default {@link RecordingConfig} that will be used as a baseline whenever a recording is started.
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig config) {
        recordingManager.setDefaultRecordingConfig(config);
    }

    /**
     * Gets the default {@link RecordingConfig} that will be used as a baseline when recording starts.
     */
    @Keep
    public @NonNull RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getDefaultRecordingConfig();
    }

    /**
     * Sets the default {@link ShareConfig} that will be used as a baseline when sharing.
     */
    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig shareConfig) {
        shareManager.setShareConfig(shareConfig);
    }

    /**
     * Gets the {@link ShareConfig} that will be used as a baseline when sharing.
     */
    @Keep
    public @NonNull ShareConfig getDefaultShareConfig() {
        return shareManager.getShareConfig();
    }

    /**
     * Sets whether to keep completed recordings.
     *
     * @param keep A boolean indicating whether to keep or not.
     */
    @Keep
    public void setKeepCompletedRecordings(boolean keep) {
        recordingManager.setKeepCompletedRecordings(keep);
    }

    /**
     * Captures a frame of the view.
     * Is equivalent to calling captureFrame(view, null, false)
     *
     * @param view The View to be drawn in a frame
     */
    @Keep
    public void captureFrame(@Nullable View view) {
        captureFrame(view, null, false);
    }

    /**
     * Captures a frame of the view.
     *
     * @param view   The View to be drawn in a frame
     * @param config The recording config to use, can be null
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        captureFrame(view, config, false);
    }

    /**
     * Captures a frame of the view.
     *
     * @param view         The View to be captured in a frame
     * @param config       The recording config to use, can be null
     * @param forceAddView Whether to force adding the frame.
     */
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean forceAddView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return;
        }

        long t = System.nanoTime();
        try {
            recordingManager.captureFrame(view, config, forceAddView);
            Diagnostics.logTiming("captureFrame", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Pause recording video.
     */
    @Keep
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return;
        }

        long t = System.nanoTime();
        try {
            recordingManager.pause();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // As with stopRecording, periodic share refreshes start only above API 25.
                shareManager.refreshPeriodically();
            }
            Diagnostics.logTiming("pauseRecording", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Delete a recording
     *
     * @param recordingId The id of the recording to delete.
     */
    @Keep
    public void deleteRecording(@Nullable String recordingId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Diagnostics.logInfo("Recording and encoding require at least API 18");
            return;
        }

        long t = System.nanoTime();
        try {
            recordingManager.deleteRecording(recordingId);
            Diagnostics.logTiming("deleteRecording", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Set a custom color table for the GIF
     *
     * @param t A non-null colorTable
     */
    @Keep
    public void setGifColorTable(@NonNull GifColorTable t) {
        GifEncoder.colorTable = t;
    }

    /**
     * Shows the share dialog.
     *
     * @param activity The Activity to share from.
     */
    @Keep
    public void share(@NonNull Activity activity) {
        shareWithExtras(activity, null, null);
    }

    /**
     * Shows the share dialog.
     *
     * @param activity    The Activity to share from.
     * @param shareConfig The configuration to use when sharing.
     */
    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        shareWithExtras(activity, shareConfig, null);
    }

    /**
     * The recording is paused before sharing and stays paused if the share throws.
     */
    void shareWithExtras(@NonNull Activity activity, @Nullable ShareConfig shareConfig, @Nullable Bundle extras) {
        Diagnostics.beginTiming("share");
        try {
            recordingManager.pause();
            shareManager.share(activity, shareConfig, eventTracker.getSessionId(), null, extras);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endTiming();
        }
    }

    /**
     * Uses Facebook Messenger to share GIFs.
     * <p>
     * See {@link #shareToMessenger(Activity, ShareConfig)} for more information.
     *
     * @param activity The Activity to share from.
     */
    @Keep
    public void shareToMessenger(@NonNull Activity activity) {
        shareToMessenger(activity, null);
    }

    /**
     * Uses Twitter to share GIFs
     * <p>
     * See {@link #shareToTwitter(Activity, ShareConfig)} for more information.
     *
     * @param activity The Activity to share from.
     */
    @Keep
    public void shareToTwitter(@NonNull Activity activity) {
        shareToTwitter(activity, null);
    }

    /**
     * Uses the messaging app to share GIFs.
     * <p>
     * See {@link #shareToMessages(Activity, ShareConfig)} for more information.
     *
     * @param activity The Activity to share from.
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Uses email to share GIFs.
     * <p>
     * See {@link #shareToMail(Activity, ShareConfig)} for more information.
     *
     * @param activity The Activity to share from.
     */
    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * Uses Facebook Messenger to share GIFs directly.
     *
     * @param activity    The Activity to share from.
     * @param shareConfig Overrides for the default share config
     */
    @Keep
    public void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.beginTiming("share");
        try {
            recordingManager.pause();
            shareManager.shareToMessenger(activity, shareConfig, eventTracker.getSessionId());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endTiming();
        }
    }

    /**
     * Uses Twitter to share GIFs directly.
     *
     * @param activity    The Activity to share from.
     * @param shareConfig Overrides for the default share config
     */
    @Keep
    public void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.beginTiming("share");
        try {
            recordingManager.pause();
            shareManager.shareToTwitter(activity, shareConfig, eventTracker.getSessionId());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endTiming();
        }
    }

    /**
     * Uses the messages app to share GIFs directly.
     *
     * @param activity    The Activity to share from.
     * @param shareConfig Overrides for the default share config
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.beginTiming("share");
        try {
            recordingManager.pause();
            shareManager.shareToMessages(activity, shareConfig, eventTracker.getSessionId());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endTiming();
        }
    }

    /**
     * Uses email to share GIFs directly.
     *
     * @param activity    The Activity to share from.
     * @param shareConfig Overrides for the default share config
     */
    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig shareConfig) {
        Diagnostics.beginTiming("share");
        try {
            recordingManager.pause();
            shareManager.shareToMail(activity, shareConfig, eventTracker.getSessionId());
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        } finally {
            Diagnostics.endTiming();
        }
    }

    /**
     * Returns the list of {@link Share}s.
     *
     * @param listener A callback that receives the shares. Null indicates that you don't want any callbacks.
     */
    @Keep
    public @NonNull List<Share> getShares(@Nullable ShareCallback listener) {
        return this.getShares(listener, null);
    }

    /**
     * Returns the list of {@link Share}s, filtered by the {@link ShareFilter}.
     * Returns an empty list on failure.
     *
     * @param listener A callback that receives the shares. Null indicates that you don't want any callbacks.
     * @param filter   A filter for the shares
     */
    @Keep
    public @NonNull List<Share> getShares(@Nullable ShareCallback listener, @Nullable ShareFilter filter) {
        long t = System.nanoTime();
        try {
            if (listener != null) {
                // A tag is created only when there is a callback to pair it with.
                ShareCallback.callbackTag.set(GarladorUtils.createTag("ShareCallback"));
            }

            List<Share> res = shareManager.getShares(listener, filter);
            Diagnostics.logTiming("getShares", t);
            return res;
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
        // Failures yield an immutable empty list, so callers must not add to the result.
        return Collections.emptyList();
    }

    /**
     * Deletes the shares matched by the filter
     *
     * @param filter A filter matching the shares to delete
     */
    @Keep
    public void deleteShares(@NonNull ShareFilter filter) {
        long t = System.nanoTime();
        try {
            shareManager.removeShares(filter);
            Diagnostics.logTiming("deleteShares", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }
    }

    /**
     * Listen to some dialog events relating to sharing
     *
     * @param listener The listener that will receive the share events, or null to remove it
     */
    @Deprecated
    @Keep
    public void setShareListener(final @Nullable ShareListener listener) {
        if (listener == null) {
            ComponentFactory.getInstance().getEventBus().setBaseEventListener(null);
        } else {
            ComponentFactory.getInstance().getEventBus().setBaseEventListener(new EventListener() {

                @Override
                public void shareCompleted() {
                    listener.didCompleteShare();
                }

                @Override
                public void sharePossiblyCompleted() {
                    listener.didPossiblyCompleteShare();
                }

                @Override
                public void shareDismissed() {
                    listener.didDismissShare();
                }
            });
        }
    }

    @Keep
    public static void resetIdentity() {
        identityReset = true;
    }


    /**
     * Exposes the Android context used within this Garlador instance.
     *
     * @return the Android {@link Context}
     */
    @Nullable
    Context getContext() {
        return appContext;
    }

    /**
     * Sets what capturing method to use.
     *
     * @param captureMethod The capture method to use
     */
    @Keep
    public void setCaptureMethod(CaptureMethod captureMethod) {
        // Passes a scale of 0.
        setCaptureMethod(captureMethod, 0);
    }

    /**
     * Sets what capturing method to use. Below API 18 the view capture is always used.
     *
     * @param captureMethod The capture method to use
     */
    @Keep
    public void setCaptureMethod(CaptureMethod captureMethod, double scale) {
        long t = System.nanoTime();
        try {
            ScreenCapture screenCapture;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                screenCapture = new ViewScreenCapture(scale);
            } else {
                switch (captureMethod) {
                    case VIEW:
                        screenCapture = new ViewScreenCapture(scale);
                        break;
                    case OPENGLES2:
                        screenCapture = new OpenGLScreenCapture(2, scale);
                        break;
                    case OPENGLES3:
                        screenCapture = new OpenGLScreenCapture(3, scale);
                        break;
                    // Returns without changing the capture or logging timing.
                    default:
                        // Unknown capture method
                        return;
                }
            }

            // A static setter, so the capture method is shared across the process.
            RecordingManager.setScreenCapture(screenCapture);
            Diagnostics.logTiming("setCaptureMethod", t);
        } catch (RuntimeException e) {
            Diagnostics.logException(e);
        }

    }

    @Keep
    @Nullable
    public static Garlador getInstance() {
        // Null until start() has constructed the instance, and stays null if construction threw.
        return instance;
    }

    @Keep
    public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener listener) {
        eventTracker.setOnUserIdReceivedListener(listener);
    }

    @Keep
    public static void setDebug(boolean debug) {
        Diagnostics.setEnabled(debug);
    }

    @Keep
    public static void submitDebugData(@Nullable String description) {
        Diagnostics.sendDebugData(description);
    }

    @Keep
    public static void initRenderThread() {
        JNI.initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.notifyRenderComplete();
    }

    @Keep
    public enum CaptureMethod {
        VIEW,
        OPENGLES2,
        OPENGLES3
    }

    @Deprecated
    @Keep
    public interface ShareListener extends GarladorCallback {
        void didDismissShare();

        void didPossiblyCompleteShare();

        void didCompleteShare();
    }

    @Deprecated
    @Keep
    public interface OnEventsReceivedListener extends GarladorCallback {
        void onEventsReceived(@NonNull List<Event> events);
    }

    @Keep
    public interface ShareCallback extends GarladorCallback {
        void shares(@NonNull List<Share> shares);
    }

    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    @Keep
    public interface OnUserIdReceivedListener extends GarladorCallback {
        /**
         * A callback that receives the id of the user.
         */
        void onUserIdReceived(@NonNull String id);

    }
}

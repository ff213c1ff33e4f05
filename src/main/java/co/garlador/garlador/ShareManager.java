/*
 * Turns a share request into a system chooser intent wrapped for ShareActivity, and keeps a local
 * list of shares in step with the ApiClient. share() debounces calls under a class-wide lock,
 * merges the config, then posts the work to a dedicated handler thread. On that thread
 * buildShareIntent resolves the recording, encodes media, uploads and saves the share, and builds
 * one LabeledIntent per ShareTarget. Static package sets, one of them changed on each share,
 * decide which targets get no media, an mp4 file or a new-task flag. Every write of stored shares
 * rewrites the whole set, and ApiClient callbacks mark shares available or park media files for a
 * later upload retry.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

/**
 * Builds share intents that are launched through ShareActivity, and keeps shares in
 * SharedPreferences as a set of JSON strings under "garlador-shares". The constructor registers
 * this instance with the ApiClient for share and sync callbacks.
 */
class ShareManager implements ApiClient.ShareListener, ApiClient.SharesObserver, ChannelSelection.ChannelSelectionListener {
    /**
     * Debounce window for share(): a second call is dropped only while a share is marked in
     * progress and fewer than this many milliseconds have passed since the last accepted call.
     */
    private static long shareCooldownMs = 2000L;
    /**
     * Guarded by the ShareManager.class lock together with lastShareTime; share() sets it and only
     * clearShareInProgress() resets it.
     */
    private static boolean shareInProgress = false;
    /**
     * Value of SystemClock.elapsedRealtime() at the last accepted share, which is a monotonic
     * clock, so changes to the wall clock do not break the debounce.
     */
    private static long lastShareTime;
    /**
     * Starts at 0, so the first refreshPeriodically() call refreshes targets whenever Hawk.now()
     * is already past the interval.
     */
    private long lastRefreshTime = 0;
    private final Context context;
    private final ShareSerializer serializer;
    private final ClientStorage clientStorage;
    private final RecordingManager recordingManager;
    private final ApiClient apiClient;
    private final SessionIdProvider sessionIdProvider;
    private final EventTracker eventTracker;
    private final SharedPreferences preferences;
    private final Handler shareHandler;
    /**
     * Volatile because share() reads it on the caller's thread while setters may run elsewhere;
     * setShareConfig never stores null, so share() can merge without a null check.
     */
    private volatile ShareConfig shareConfig = new ShareConfig();
    private TargetManager targetManager;
    /**
     * Last channel reported through onChannelSelected; nothing in this class reads it except the
     * getter.
     */
    private String selectedChannel;
    /**
     * Packages that get shared to without a media file.
     */
    private static final Set<String> excludedPackages = new HashSet<>();
    /**
     * Package name fragments used to limit a share to Facebook Messenger
     */
    private static final List<String> messengerTargets = new ArrayList<>();
    /**
     * Fragments are matched with String.contains against package names, so a short fragment such
     * as "gm" accepts any package whose name contains those letters.
     */
    private static final List<String> mailTargets = new ArrayList<>();
    /**
     * Passed by reference as a target filter; buildTargetedIntents recognises it by identity to
     * log the target channel.
     */
    private static final List<String> messagesTargets = new ArrayList<>();
    /**
     * Packages that always get an mp4 file
     */
    private static final Set<String> mp4Packages = new HashSet<>();
    /**
     * Packages whose share intents get FLAG_ACTIVITY_NEW_TASK
     */
    private static final Set<String> newTaskPackages = new HashSet<>();

    /**
     * Packages that buildShareIntent moves in and out of excludedPackages depending on the sharing
     * strategy; everything else in excludedPackages stays excluded.
     */
    private static final Set<String> defaultExcludedPackages = new HashSet<>();
    /**
     * Filter used by shareToTwitter, matched as a substring like the other target lists.
     */
    private static final List<String> twitterTargets = new ArrayList<>();
    static {
        // Excluded unless the sharing strategy is MEDIA
        defaultExcludedPackages.add("com.facebook.katana"); // Facebook
        defaultExcludedPackages.add("com.facebook.lite"); // Lite version of the Facebook app
        defaultExcludedPackages.add("com.facebook.mlite"); // Very lite version of the Facebook app
        defaultExcludedPackages.add("com.facebook.orca"); // Facebook Messenger app
        defaultExcludedPackages.add("com.linecorp.linelite"); // Lite version of Line
        defaultExcludedPackages.add("jp.naver.line.android"); // Line
        defaultExcludedPackages.add("kik.android"); // Kik
        defaultExcludedPackages.add("com.snapchat.android"); // Snapchat
        defaultExcludedPackages.add("com.reddit.frontpage"); // Reddit
        defaultExcludedPackages.add("com.kakao.talk"); // KakaoTalk
        defaultExcludedPackages.add("com.tencent.mm"); // WeChat

        // The four extra packages added after the defaults are never removed, because
        // buildShareIntent only adds or removes defaultExcludedPackages; they get text-only
        // intents under every strategy.
        synchronized (excludedPackages) {
            excludedPackages.addAll(defaultExcludedPackages);
            excludedPackages.add("com.skype.raider"); // Skype
            excludedPackages.add("com.Slack"); // Slack
            excludedPackages.add("com.zhihu.android"); // Zhihu
            excludedPackages.add("me.bluemail.mail"); // Blue Mail
        }

        // These fragments match package names that contain them, so the filter also accepts any
        // other package whose name includes either string.
        messengerTargets.add("facebook.orca");
        messengerTargets.add("facebook.mlite");

        // Any package containing one of these substrings passes the mail filter, for example
        // "com.example.mail.app" matches through "mail".
        mailTargets.add("email");
        mailTargets.add("mail");
        mailTargets.add("gm");
        mailTargets.add("outlook");
        mailTargets.add("k9");

        // Substrings for SMS and chat apps; a package is accepted if its name contains any one of
        // them.
        messagesTargets.add("messaging");
        messagesTargets.add("mms");
        messagesTargets.add("sms");
        messagesTargets.add("conversations");

        twitterTargets.add("twitter");

        // Exact package names compared with Set.contains, so these flags apply only to these
        // packages and not to variants of them.
        newTaskPackages.add("com.discord"); // Discord
        newTaskPackages.add("com.snapchat.android"); // Snapchat
        newTaskPackages.add("com.facebook.lite"); // Facebook Lite
    }

    /**
     * Gathers its collaborators from the ComponentFactory singleton and registers itself as shares
     * observer and share listener, so the ApiClient keeps a reference to this instance from
     * construction onwards.
     */
    public ShareManager(Context context) {
        this.context = context;
        ComponentFactory componentFactory = ComponentFactory.getInstance();
        this.serializer = componentFactory.getSerializer();
        this.clientStorage = componentFactory.getClientStorage();
        this.recordingManager = componentFactory.getRecordingManager();
        this.apiClient = componentFactory.getApiClient();
        this.sessionIdProvider = componentFactory.getSessionIdProvider();
        this.apiClient.addSharesObserver(this);
        this.apiClient.addShareListener(this);
        this.eventTracker = componentFactory.getEventTracker();
        this.preferences = componentFactory.getPreferences();
        // All share building runs on this handler's thread, so the chooser work and media encoding
        // stay off the caller's thread.
        this.shareHandler = AndroidUtils.createHandler("ShareThread");
        this.targetManager = componentFactory.getTargetManager();

        // Filling mp4Packages is posted to the share handler; runnables on one Handler run in the
        // order they were posted, so the set is filled before any share later queued through
        // share() runs.
        this.shareHandler.post(new Runnable() {
            @Override
            public void run() {
                if (MediaType.MP4.isAvailable(context)) {
                    mp4Packages.add("com.facebook.katana"); // Facebook
                    mp4Packages.add("com.facebook.lite"); // Lite version of the Facebook app
                    mp4Packages.add("com.instagram.android"); // Instagram
                    mp4Packages.add("com.linecorp.linelite"); // Lite version of Line
                    mp4Packages.add("com.tencent.androidqqmail"); // QQMail
                    mp4Packages.add("com.twitter.android"); // Twitter
                    mp4Packages.add("com.zing.zalo"); // Zalo
                    mp4Packages.add("jp.naver.line.android"); // Line
                    mp4Packages.add("com.viber.voip"); // Viber
                    mp4Packages.add("com.imgur.mobile"); // Imgur
                    mp4Packages.add("kik.android");
                }
            }
        });
    }

    /**
     * Null resets to a default ShareConfig, which keeps getShareConfig() non-null.
     */
    void setShareConfig(@Nullable ShareConfig shareConfig) {
        if (shareConfig == null) {
            this.shareConfig = new ShareConfig();
        } else {
            this.shareConfig = shareConfig;
        }
    }

    @NonNull ShareConfig getShareConfig() {
        return this.shareConfig;
    }

    @Nullable String getSelectedChannel() {
        return selectedChannel;
    }

    void setSelectedChannel(@Nullable String selectedChannel) {
        this.selectedChannel = selectedChannel;
    }

    /**
     * Queues work on the share thread behind any share that is already queued.
     */
    void post(Runnable runnable) {
        this.shareHandler.post(runnable);
    }

    public void share(
        @NonNull final Activity activity,
        @Nullable final ShareConfig config,  // Config object overriding the default one.
        @NonNull final String source, // Source passed on to the share link.
        @Nullable final List<String> targetFilter, // Package name fragments to limit sharing to, i.e. only Twitter
        @Nullable final Bundle extras // An optional Bundle containing custom data to add to sharing intents
    ) {
        // Debounce shares
        synchronized (ShareManager.class) {
            long now = SystemClock.elapsedRealtime();
            if (shareInProgress && now - lastShareTime < shareCooldownMs) {
                Logger.warn("Share already in progress, aborting");
                return;
            }
            shareInProgress = true;
            lastShareTime = now;
        }

        // The same timestamp is stored in ShareActivity.startTime and given to the logger, so both
        // measure from the moment the share was accepted.
        final long startNanos = ShareActivity.startTime = System.nanoTime();

        // The override is merged here, on the caller's thread, so a setShareConfig call made after
        // this point does not change a share that is already queued.
        final ImmutableShareConfig immutableConfig = shareConfig.merge(config);

        Logger.record("strategy", immutableConfig.getStrategy());

        post(new Runnable() {
            @Override
            public void run() {
                Logger.start("SharingManager.share");
                // RuntimeExceptions are logged and swallowed, so a failing share neither crashes
                // the handler thread nor reaches the caller; the flush in finally runs in both
                // cases.
                try {
                    Logger.record(startNanos);
                    Intent intent = buildShareIntent(immutableConfig, source, targetFilter, extras);
                    activity.startActivity(intent);
                    String sessionId = sessionIdProvider.getSessionId();
                    eventTracker.track(ShareEvents.create(sessionId, clientStorage.getCurrentSession().getShareId()));
                } catch (RuntimeException e) {
                    Logger.warn(e);
                } finally {
                    Logger.flush();
                }
            }
        });
    }

    static void clearShareInProgress() {
        synchronized (ShareManager.class) {
            shareInProgress = false;
        }
    }

    /**
     * Runs the whole share pipeline synchronously and returns an intent for ShareActivity that
     * carries the chooser intent and the share id. Call it on the share thread: it encodes media,
     * uploads the share and writes preferences.
     */
    @NonNull Intent buildShareIntent(
        @NonNull ImmutableShareConfig config,
        @NonNull String source,
        @Nullable List<String> targetFilter,
        @Nullable Bundle extras
    ) {
        // The recording's session id wins over the client's session id; the client session is used
        // only when the recording has none.
        Share share = config.toShare(clientStorage.getSessionId());
        RecordingConfig recordingConfig = new RecordingConfig().id(config.getRecordingId());
        Recording recording = recordingManager.resolve(recordingConfig);

        if (recording.getSessionId() == null) {
            recording.setSessionId(clientStorage.getSessionId());
        }

        share.setSessionId(recording.getSessionId());

        // Built after the session id is copied onto the share, so the link reflects the
        // recording's session.
        final Uri uri = buildShareUri(share, source);

        Logger.record("hasUrl", !Uri.parse("/").equals(share.getUrl()));
        File fallbackFile = null;

        Logger.record("media", "no-source");
        if (recording.hasMedia()) {
            List<MediaEncoder> encoders = MediaEncoder.getEncoders();

            // A barrier is made only for two or more encoders, with one party per encoder, for
            // example three encoders get a barrier of three; a single encoder gets null.
            CyclicBarrier barrier = null;
            if (encoders.size() > 1) {
                barrier = new CyclicBarrier(encoders.size());
            }

            for (MediaEncoder encoder : encoders) {
                runMediaEncoder(encoder, recording, config, share, barrier);
            }
            Logger.record("media", "encode");
        } else {
            share.clearMedia();
            if (config.getFallbackImage() != 0) {
                fallbackFile = AndroidUtils.getResourceFile(context, config.getFallbackImage());
                Logger.record("fallback", "bitmap");
            } else if (config.getFallbackImageAsset() != null) {
                fallbackFile = AndroidUtils.assetToFile(context, config.getFallbackImageAsset());
                Logger.record("fallback", "path");
            }
        }

        // The share is uploaded and then saved locally before any intent is built, so the share is
        // stored even if the user never picks a target.
        apiClient.uploadShare(share);

        saveShare(share);

        String urlString = uri.toString();
        String message = buildMessage(config.getMessage(), urlString);
        String htmlText = buildHtmlText(config.getMessage(), urlString);

        // excludedPackages is a static set changed on every share: MEDIA drops the default
        // exclusions so those packages get media files, any other strategy adds them back.
        if (config.getStrategy() == SharingStrategy.MEDIA) {
            synchronized (excludedPackages) {
                excludedPackages.removeAll(defaultExcludedPackages);
            }
        } else {
            synchronized (excludedPackages) {
                excludedPackages.addAll(defaultExcludedPackages);
            }
        }

        Intent chooserIntent = buildChooserIntent(
            recording,
            message, htmlText,
            share.getShareId(), config.getModalTitle(),
            fallbackFile,
            targetFilter,
            extras
        );

        // The chooser is not started directly: ShareActivity receives it under EXTRA_SHARE_INTENT
        // together with the share id.
        Intent wrapperIntent = new Intent(context, ShareActivity.class);
        wrapperIntent.putExtra("EXTRA_SHARE_INTENT", chooserIntent);
        wrapperIntent.putExtra("EXTRA_SHARE_ID", share.getShareId());
        return wrapperIntent;
    }

    /**
     * Each shareTo method passes one of the static target lists, which buildTargetedIntents
     * recognises by identity to log the channel.
     */
    void shareToMessenger(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull String source) {
        share(activity, config, source, messengerTargets, null);
    }

    void shareToTwitter(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull String source) {
        share(activity, config, source, twitterTargets, null);
    }

    void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull String source) {
        share(activity, config, source, messagesTargets, null);
    }

    void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull String source) {
        share(activity, config, source, mailTargets, null);
    }

    /**
     * Falls back to a built-in domain when the generated resource class cannot be loaded; the
     * source name is passed on to Share.buildUri.
     */
    private Uri buildShareUri(Share share, String sourceName) {
        String domain;
        try {
            domain = context.getResources().getString(R.string.garlador_host);
        } catch (NoClassDefFoundError e) {
            Logger.debug("Failed to load link domain from string resources, using default");
            domain = "mgcl.co";
        }
        return share.buildUri(domain, sourceName);
    }

    /**
     * Uses the last targeted intent as the chooser's main intent and passes all the others as
     * EXTRA_INITIAL_INTENTS, so every target is shown.
     */
    private Intent buildChooserIntent(
            @NonNull Recording recording,
            @NonNull String message,
            @NonNull String htmlText,
            @NonNull String shareId,
            @NonNull String modalTitle,
            @Nullable File tmpFile,
            @Nullable List<String> targetFilter,
            @Nullable Bundle extras
    ) {
        final long startNanos = System.nanoTime();

        Set<LabeledIntent> targetedIntents = buildTargetedIntents(recording, message, htmlText, tmpFile, targetFilter, extras);
        // With no targets at all, a plain system chooser is built around the fallback file, or
        // around a GIF file created for the recording when there is no fallback.
        if (targetedIntents.isEmpty()) {
            Logger.debug("Unable to create Garlador chooser intent (no intents found to handle media), defaulting to standard system chooser intent for GIFs only.");
            Uri uri = tmpFile != null ? getFileUri(tmpFile) : getFileUri(MediaType.GIF.createFile(context, recording.getRecordingId(), recording.getSessionId()));
            return Intent.createChooser(populateIntent(new Intent(), uri, message, htmlText, null, null), modalTitle);
        }

        LabeledIntent lastIntent = null;
        // Example with three intents: the array holds two, the loop fills slots 0 and 1, then at i
        // == 2 keeps the third as lastIntent and breaks. With one intent the array is empty and
        // that intent becomes the chooser's main intent.
        LabeledIntent[] initialIntents = new LabeledIntent[targetedIntents.size() - 1];
        int i = 0;

        for (Iterator<LabeledIntent> it = targetedIntents.iterator(); i < targetedIntents.size(); ++i) {
            lastIntent = it.next();
            if (i == targetedIntents.size() - 1) {
                break;
            }
            initialIntents[i] = lastIntent;
        }

        Logger.metric("packageCount", targetedIntents.size());

        Intent shareIntent;
        // From API 22 on, the chooser gets an IntentSender for a broadcast carrying the share id,
        // so the chosen target can be reported. FLAG_UPDATE_CURRENT with request code 0 replaces
        // the extras of an earlier pending broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Intent selectedIntent = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            selectedIntent.putExtra("EXTRA_SHARE_ID", shareId);
            shareIntent = Intent.createChooser(
                lastIntent,
                modalTitle,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    selectedIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                ).getIntentSender()
            );
        } else {
            shareIntent = Intent.createChooser(
                    lastIntent,
                    modalTitle
            );
        }
        // Set on the chooser, not on lastIntent, so these entries appear beside the main target.
        shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);

        Logger.record("getChooserIntent", startNanos);

        return shareIntent;
    }

    /**
     * Builds one explicit ACTION_SEND intent per ShareTarget, in the TargetManager's order,
     * preserved by the LinkedHashSet, choosing a media file per package.
     */
    private Set<LabeledIntent> buildTargetedIntents(@NonNull Recording recording, @NonNull String message, @NonNull String htmlText, @Nullable File tmpFile, @Nullable List<String> targetFilter, @Nullable Bundle extras) {
        Set<LabeledIntent> targetedIntents = new LinkedHashSet<>();

        // Snapshot under the lock so a concurrent share changing the static set cannot change the
        // results partway through this loop.
        final Set<String> excludePackages = new HashSet<>(9);
        synchronized (excludedPackages) {
            excludePackages.addAll(excludedPackages);
        }

        final boolean hasMedia = recording.hasMedia();
        List<ShareTarget> targets = targetManager.getTargets();

        for (ShareTarget target : targets) {
            String packageName = target.getPackageName();

            // Filter out targets not in targetFilter if provided
            if (targetFilter != null) {
                boolean accepted = false;

                for (String acceptPackage : targetFilter) {
                    // Substring match, so a filter fragment of "sms" accepts both
                    // "com.example.sms" and "com.example.smsplus".
                    if (packageName.contains(acceptPackage)) {
                        accepted = true;
                        break;
                    }
                }

                if (!accepted) {
                    continue;
                }
            }

            // An excluded package gets a null file and so a text/plain intent. Otherwise a
            // fallback file wins over recorded media, and mp4Packages forces mp4 over the target's
            // own media type.
            File mediaFile = null;
            if (!excludePackages.contains(packageName)) {
                // If we were given a file, use it.
                // Otherwise choose an mp4, gif or no media file here.
                if (tmpFile != null) {
                    mediaFile = tmpFile;
                } else if (hasMedia) {
                    if (mp4Packages.contains(packageName)) {
                        mediaFile = MediaType.MP4.createFile(
                            context, recording.getRecordingId(), recording.getSessionId()
                        );
                    } else {
                        mediaFile = target.getMediaType().createFile(
                            context, recording.getRecordingId(), recording.getSessionId()
                        );
                    }
                }
            }

            // getFileUri returns null for a null file, or when no file provider is found; either
            // way populateIntent then builds a text-only intent.
            Uri uri = getFileUri(mediaFile);

            Intent intent = populateIntent(new Intent(), uri, message, htmlText, extras, packageName);
            // An explicit component sends the intent straight to the target activity, bypassing
            // intent resolution.
            intent.setComponent(new ComponentName(packageName, target.getActivityName()));

            if (newTaskPackages.contains(packageName)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            targetedIntents.add(new LabeledIntent(
                    intent,
                    packageName,
                    target.getLabel(),
                    target.getIcon()
            ));
        }

        // A filter that matches nothing falls back to every target through one recursive call; the
        // null filter there means it cannot recurse again.
        if (targetFilter != null) {
            if (targetedIntents.isEmpty()) {
                // Fall back to standard intent if we got no targeted intents
                Logger.debug("Unable to get targeted intents, defaulting to regular share");
                targetedIntents = buildTargetedIntents(
                    recording,
                    message,
                    htmlText,
                    tmpFile,
                    null,
                    extras
                );
            } else {
                // Compares references, so only the static lists from the shareTo methods are
                // logged; an equal list built by a caller logs no channel.
                if (targetFilter == mailTargets) {
                    Logger.record("targetChannel", "mail");
                } else if (targetFilter == messagesTargets) {
                    Logger.record("targetChannel", "messages");
                } else if (targetFilter == messengerTargets) {
                    Logger.record("targetChannel", "messenger");
                } else if (targetFilter == twitterTargets) {
                    Logger.record("targetChannel", "twitter");
                }
            }
        }

        return targetedIntents;
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void runMediaEncoder(@NonNull MediaEncoder encoder,
                                 @NonNull Recording recording,
                                 @NonNull ImmutableShareConfig config,
                                 @NonNull Share share,
                                 @Nullable CyclicBarrier barrier) {
        encoder.encode(context, recording, config, share, apiClient, barrier);
    }

    @Nullable
    private Uri getFileUri(@Nullable File file) {
        Uri uri = null;
        if (file != null) {
            String fileProviderAuthority = getFileProviderAuthority();
            try {
                uri = GarladorFileProvider.getUriForFile(context, fileProviderAuthority, file);
            } catch (NullPointerException e) {
                Logger.debug("Application is misconfigured, there's no file provider declared with the expected authority '%s'. If using Unity, make sure the AndroidManifest.xml is updated by clicking \"Save changes\" in the Garlador configuration.", fileProviderAuthority);
                Logger.warn(e);
            }
        }
        return uri;
    }

    private String buildMessage(String message, String shareUrl) {
        return message + "\n" + shareUrl;
    }

    private String buildHtmlText(String message, String shareUrl) {
        String shareUriLocal = shareUrl.replaceFirst("[a-z]+://", "");
        // Locale.ENGLISH keeps formatting independent of the device locale; the message is
        // inserted as given, without HTML escaping.
        return String.format(Locale.ENGLISH, "%s<br /><a href=\"%s\">%s</a>", message, shareUrl, shareUriLocal);
    }

    /**
     * Fills a SEND intent with text, HTML text and an optional stream URI; a null package name
     * becomes an empty string so the equals check and grantUriPermission get a non-null value.
     */
    private Intent populateIntent(@NonNull Intent intent, @Nullable Uri uri, String message, String htmlText, @Nullable Bundle bundle, @Nullable String packageName) {
        if (packageName == null) {
            packageName = "";
        }
        intent.setAction(Intent.ACTION_SEND);
        if (uri == null) {
            intent.setType("text/plain");
        } else {
            // The MIME type comes from the content resolver for the provider URI, and read
            // permission is given both by flag and by an explicit grant to the target package.
            intent.setType(context.getContentResolver().getType(uri));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // For this one package the message goes in the subject and EXTRA_TEXT holds tag words plus
        // the app category.
        if (packageName.equals("com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, message);
            intent.putExtra(Intent.EXTRA_TEXT, "gaming, mobile, android, " + AndroidUtils.getAppCategory(context));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText);
        if (bundle != null) {
            // Caller extras are added last, so keys they share with the extras set above overwrite
            // those values.
            intent.putExtras(bundle);
        }
        return intent;
    }

    private String getFileProviderAuthority() {
        // Example: an app with package "com.example.app" looks up the authority
        // "com.example.app.garlador_file_provider", which has to match the provider declared in
        // the manifest.
        return context.getPackageName() + ".garlador_file_provider";
    }

    /**
     * A null share is ignored.
     */
    void saveShare(@Nullable Share share) {
        if (share == null) {
            return;
        }
        upsertShare(share);
    }

    /**
     * Insert or update a {@link Share} in local storage.
     *
     * @param share the share to be saved
     */
    private void upsertShare(Share share) {
        // Matching is by share id: an existing entry is replaced in place, otherwise the share is
        // appended, then the whole list is written back.
        boolean matchingShareFound = false;

        List<Share> existingShares = loadShares();
        for (int i = 0; i < existingShares.size(); i++) {
            if (existingShares.get(i).getShareId().equals(share.getShareId())) {
                matchingShareFound = true;
                existingShares.set(i, share);
                break;
            }
        }

        if (!matchingShareFound) {
            existingShares.add(share);
        }

        storeShares(existingShares);
    }

    @NonNull
    private List<Share> loadShares() {
        // A missing key reads as an empty set, so a first run yields an empty list.
        Set<String> allJson = preferences.getStringSet("garlador-shares", Collections.<String>emptySet());

        List<Share> shares = new ArrayList<>();
        for (String json : allJson) {
            try {
                // Entries that fail to parse or deserialize to null are dropped here and are lost
                // at the next storeShares call, which rewrites the whole set.
                Share share = serializer.deserialize(json, Share.class);
                if (share != null) {
                    shares.add(share);
                }
            } catch (JsonException e) {
                Logger.debug("Local share JSON was malformed, skipping it (got %s)", e);
            }
        }

        // The string set has no order, so shares are sorted by Share's natural ordering on every
        // load to give callers a stable sequence.
        Collections.sort(shares);
        return shares;
    }

    /**
     * Store the provided list of shares, overwriting existing local share storage.
     *
     * @param shares the list of shares to store
     */
    private void storeShares(@NonNull List<Share> shares) {
        // Serialized strings go into a set, so two shares with identical JSON are stored once;
        // apply() writes to disk in the background.
        Set<String> allJson = new HashSet<>();
        for (Share share : shares) {
            allJson.add(serializer.serialize(share));
        }
        preferences.edit().putStringSet("garlador-shares", allJson).apply();
    }

    /**
     * Returns eligible shares straight away from local storage and, when any are eligible, syncs
     * them with the server; the callback later gets the synced list on the main thread.
     */
    List<Share> getShares(@Nullable final Garlador.ShareCallback callback, @Nullable Garlador.ShareFilter filter) {
        List<Share> shares = loadShares();
        List<Share> eligibleShares = new ArrayList<>();

        if (filter == null) {
            // The default filter accepts the first 25 shares it sees, and it only sees available
            // shares with a valid referral code in sorted order; with 30 such shares, the last 5
            // are left out.
            filter = new Garlador.ShareFilter() {
                int accepted = 0;

                @Override
                public boolean accept(@NonNull Share share) {
                    boolean accept = accepted < 25;
                    accepted++;
                    return accept;
                }
            };
        }

        for (Share share : shares) {
            if (share.isAvailable() && share.getReferralCode().isValid()) {
                try {
                    if (filter.accept(share)) {
                        eligibleShares.add(share);
                    }
                } catch (RuntimeException e) {
                    // A RuntimeException thrown by a caller's filter comes out as a
                    // WrappedException and stops the loop, so nothing is synced.
                    throw new WrappedException(e);
                }
            }
        }

        if (!eligibleShares.isEmpty()) {
            fetchShares(eligibleShares, callback);
        }
        return eligibleShares;
    }

    private void fetchShares(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        apiClient.syncShares(shares, new Garlador.ShareCallback() {
            @Override
            public void shares(@NonNull List<Share> updatedShares) {
                saveAndNotify(updatedShares, callback);
            }
        });
    }

    /**
     * Each share is upserted one at a time, each time loading and rewriting the whole stored set,
     * before the callback is called.
     */
    private void saveAndNotify(@NonNull final List<Share> shares, @Nullable final Garlador.ShareCallback callback) {
        for (Share share : shares) {
            upsertShare(share);
        }

        if (callback != null) {
            AndroidUtils.runOnMainThread(callback, new Runnable() {
                @Override
                public void run() {
                    callback.shares(shares);
                }
            });
        }
    }

    /**
     * The filter picks shares to delete: shares it accepts are removed and the rest are stored
     * again. A null filter throws a NullPointerException.
     */
    void removeShares(Garlador.ShareFilter filter) {
        List<Share> existingShares = loadShares();
        List<Share> acceptedShares = new ArrayList<>();

        for (Share share : existingShares) {
            if (!filter.accept(share)) {
                acceptedShares.add(share);
            }
        }
        storeShares(acceptedShares);
    }

    @Override
    public void onSharesUpdated(List<Share> sharesToUpdate) {
        markSharesAvailable(sharesToUpdate);
    }

    @Override
    public void onMediaFileReady(File tempFile, Share share) {
        saveMediaFile(tempFile, share);
    }

    @Override
    public void onSharesRetrieved(List<Share> shares) {
        markSharesAvailable(shares);
    }

    /**
     * Marks each share available before saving it, which makes it eligible in getShares and leaves
     * it out of retryPendingShares.
     */
    private void markSharesAvailable(List<Share> shares) {
        for (Share share : shares) {
            share.setAvailable(true);
        }
        saveAndNotify(shares, null);
    }

    /**
     * Keeps the retry directory small per media type. Files with this extension are sorted and
     * removed from the front until one remains, then the new file is moved in as shareId plus
     * extension.
     */
    void saveMediaFile(File tempFile, Share share) {
        File retryDir = AndroidUtils.getMediaRetryDir(context);
        final String fileExtension = AndroidUtils.getFileExtension(tempFile);
        File[] existingMediaFiles = retryDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(fileExtension);
            }
        });

        if (existingMediaFiles == null) {
            Logger.debug("Unable to delete existing media, none found");
        } else {
            List<File> files = new ArrayList<>(Arrays.asList(existingMediaFiles));
            files = AndroidUtils.sortFiles(files, true);

            // Example: with four existing files of this extension, three are removed and one is
            // kept, so after the rename two files of that type remain. A failed delete is only
            // logged, and the loop still moves on.
            while (files.size() >= 2) {
                File file = files.remove(0);
                if (!file.delete()) {
                    Logger.warnFormatted("Failed to delete file: %s", file.getAbsolutePath());
                }
            }
        }

        File newFile = new File(retryDir.getAbsolutePath() + "/" + share.getShareId() + fileExtension);
        // A failed rename is only logged, leaving the temporary file where it was and nothing new
        // in the retry directory.
        if (!tempFile.renameTo(newFile)) {
            Logger.warn("Unable to rename " + tempFile.getPath() + " to " + newFile.getPath());
        }
    }

    void retryMediaUploads() {
        File mediaDir = AndroidUtils.getMediaRetryDir(context);

        File[] files = mediaDir.listFiles();
        if (files == null) {
            Logger.warn("Failed to get files in media retry directory");
        } else {
            for (File mediaFile : files) {
                MediaType mediaType = null;
                // The first MediaType whose extension ends the file name decides the type; files
                // matching none are skipped.
                for (MediaType type : MediaType.values()) {
                    if (mediaFile.getName().endsWith(type.extension)) {
                        mediaType = type;
                        break;
                    }
                }

                if (mediaType != null) {
                    // The share id is the file name with the extension text removed, matching the
                    // names saveMediaFile gives.
                    final String shareId = mediaFile.getName().replace(mediaType.extension, "");

                    Share share = null;
                    for (Share s : loadShares()) {
                        if (s.getShareId().equals(shareId)) {
                            share = s;
                            break;
                        }
                    }

                    // With no stored share for that id, a minimal Share is built around a
                    // ReferralCode holding the id, so the upload can still go ahead.
                    if (share == null) {
                        share = new Share(null, null, new ReferralCode(null, shareId));
                    }

                    apiClient.uploadMedia(context, mediaType, mediaFile, share);
                }
            }
        }
    }

    /**
     * Uploads again every stored share not yet marked available; nothing here marks it, since that
     * happens when the ApiClient reports back.
     */
    void retryPendingShares() {
        List<Share> shares = loadShares();
        for (Share share : shares) {
            if (!share.isAvailable()) {
                apiClient.uploadShare(share);
            }
        }
    }

    void refreshPeriodically() {
        // Target refresh is limited to once per interval of Hawk.now() values; calls within it do
        // nothing.
        if ((Hawk.now() - this.lastRefreshTime) >= 300000) { // 5 minutes
            this.targetManager.refresh();
            this.lastRefreshTime = Hawk.now();
        }
    }

    @Override
    public void onChannelSelected(String channelName, String shareId) {
        setSelectedChannel(channelName);

        TrackedEvent event = new TrackedEvent("share-channel-selected", this.sessionIdProvider.getSessionId());
        event.data.channel = channelName;
        this.eventTracker.track(event);

        targetManager.selectChannel(channelName, shareId);
    }
}

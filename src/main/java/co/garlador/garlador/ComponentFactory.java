/*
 * Holds one process-wide factory bound to an application context. It creates each SDK component
 * lazily on first request, under the factory's lock, so concurrent callers all get a single
 * instance. Most components are built from the shared preferences or the client storage. The API
 * client and event tracker are instead set from outside, through createApiClient and
 * setEventTracker, and stay null until then.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Makes each component of the SDK once, and hands the same one to every caller.
 */
class ComponentFactory {
    static final String PREFERENCES = "garlador";
    /** A system property that replaces the API base URL, such as a stand-in server's. */
    static final String API_URL_PROPERTY = "garlador.apiUrl";

    /**
     * volatile so that the unsynchronised getInstance() sees the factory last stored by the
     * synchronised getInstance(Context).
     */
    private static volatile ComponentFactory instance;

    private final Context context;
    private final SharedPreferences preferences;
    private ClientStorage clientStorage;
    private ApiClient apiClient;
    private EventTracker eventTracker;
    private SessionManager sessionManager;
    private RecordingManager recordingManager;
    private ShareManager shareManager;
    private DeepLinkHandler deepLinkHandler;
    private EventBus eventBus;
    private ShareSerializer serializer;
    private TargetManager targetManager;

    private ComponentFactory(@NonNull Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The factory of this application, made anew for another application context.
     */
    @NonNull
    static synchronized ComponentFactory getInstance(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        // Contexts are compared by identity: a different application context replaces the factory,
        // and with it every component made so far.
        if (instance == null || instance.context != appContext) {
            instance = new ComponentFactory(appContext);
        }
        return instance;
    }

    /**
     * The factory that start() made, or null before it.
     */
    static ComponentFactory getInstance() {
        // Returns null until getInstance(Context) has run, so callers such as AppStateMonitor and
        // DeepLinkHandler depend on that order.
        return instance;
    }

    @NonNull SharedPreferences getPreferences() {
        return preferences;
    }

    @NonNull synchronized ClientStorage getClientStorage() {
        if (clientStorage == null) {
            clientStorage = new ClientStorage(preferences);
        }
        return clientStorage;
    }

    @NonNull SessionIdProvider getSessionIdProvider() {
        return getClientStorage();
    }

    @NonNull
    synchronized ApiClient createApiClient(@NonNull String apiKey, @NonNull String appId, @NonNull DeviceIdentity identity, @NonNull String baseUrl,
                                           @NonNull String packageName, @Nullable String packageVersion, @Nullable String wrapper, @Nullable String wrapperVersion) {
        // The garlador.apiUrl system property, when set, overrides the given base URL; each call
        // replaces the previous client, but components already built keep the one they were given.
        apiClient = new ApiClient(apiKey, appId, identity, System.getProperty(API_URL_PROPERTY, baseUrl), packageName, packageVersion, wrapper, wrapperVersion);
        return apiClient;
    }

    synchronized ApiClient getApiClient() {
        return apiClient;
    }

    /** Called by ApiClient.setEventTracker. */
    synchronized void setEventTracker(@NonNull EventTracker eventTracker) {
        // getEventTracker returns null until this has run, and DeepLinkHandler.handle calls track
        // on that result.
        this.eventTracker = eventTracker;
    }

    synchronized EventTracker getEventTracker() {
        return eventTracker;
    }

    @NonNull synchronized SessionManager getSessionManager() {
        if (sessionManager == null) {
            // The session manager shares the same ClientStorage instance as every other caller, so
            // both see one session id.
            sessionManager = new SessionManager(getClientStorage(), preferences);
        }
        return sessionManager;
    }

    /** Starts the session. */
    void startServices() {
        // Creates the session manager on first use and refreshes it.
        getSessionManager().refresh();
    }

    @NonNull synchronized RecordingManager getRecordingManager() {
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
        }
        return recordingManager;
    }

    @NonNull synchronized ShareManager getShareManager() {
        if (shareManager == null) {
            shareManager = new ShareManager(context);
        }
        return shareManager;
    }

    @NonNull synchronized DeepLinkHandler getDeepLinkHandler(@NonNull Context context) {
        if (deepLinkHandler == null) {
            // The handler keeps the API client present at its first creation, null if
            // createApiClient has not yet run, and a later createApiClient does not reach it.
            deepLinkHandler = new DeepLinkHandler(getApiClient(), getClientStorage(), getEventBus(), getSerializer());
        }
        return deepLinkHandler;
    }

    @NonNull synchronized EventBus getEventBus() {
        if (eventBus == null) {
            eventBus = new EventBus();
        }
        return eventBus;
    }

    @NonNull synchronized ShareSerializer getSerializer() {
        if (serializer == null) {
            serializer = new ShareSerializer();
        }
        return serializer;
    }

    @NonNull synchronized TargetManager getTargetManager() {
        if (targetManager == null) {
            targetManager = new TargetManager(context, preferences);
        }
        return targetManager;
    }
}

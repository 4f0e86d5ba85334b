/*
 * Acts as a ComponentFactory whose create() assembles one of three objects from ten injected
 * ComponentProvider slots, chosen by kind: 0 builds a FileItem, 1 builds an x2_2, and any other
 * value builds an AdRequestService. The constructor only stores the providers, and all dependency
 * resolution happens inside create(), which calls create() or provide() on each slot it reads
 * every time it runs. The field names and generic types match the kind 0 layout. The other kinds
 * reuse the same slots for different dependencies and cast each one where it is used, so the
 * caller must fill the slots in the order the chosen kind expects.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.b2_2;
import com.google.android.gms.internal.ads.e2_2;
import com.google.android.gms.internal.ads.u4;
import com.google.android.gms.internal.ads.x2_2;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import adsinternal.AdClient;
import adsinternal.AdDatabase;
import adsinternal.AdDefaults;
import adsinternal.AdDefaultsHolder;
import adsinternal.AdEventFilter;
import adsinternal.AdEventFilterSource;
import adsinternal.AdEventHandler;
import adsinternal.AdEventHandlerSource;
import adsinternal.AdEventReporter;
import adsinternal.AdEventReporterSource;
import adsinternal.AdEventStore;
import adsinternal.AdLoader;
import adsinternal.AdLogger;
import adsinternal.AdLoggerSource;
import adsinternal.AdMonitor;
import adsinternal.AdOptions;
import adsinternal.AdOptionsSource;
import adsinternal.AdPayload;
import adsinternal.AdRenderer;
import adsinternal.AdRequestService;
import adsinternal.AdSession;
import adsinternal.AdSettings;
import adsinternal.AdTracker;
import adsinternal.AdTrackerSource;
import adsinternal.ComponentFactory;
import adsinternal.ComponentProvider;
import adsinternal.ContextSource;
import adsinternal.SchedulerSource;
import checks.Checks;
import scheduling.Scheduler;

public final class ServiceProvider implements ComponentFactory {
    public final ComponentProvider<e2_2> connectionsProvider;
    public final ComponentProvider<Context> contextProvider;
    public final ComponentProvider<AdSettings> settingsProvider;

    public final ComponentProvider<u4<AdPayload>> adsProvider;

    public final ComponentProvider<AdDefaults> defaultsProvider;

    public final ComponentProvider<ScheduledExecutorService> executorProvider;

    public final ComponentProvider<AdDatabase> dbProvider;

    public final ComponentProvider<AdSession> sessionProvider;


    public final ComponentProvider<AdClient> clientProvider;


    public final ComponentProvider<AdOptions> optionsProvider;
    // Selects which object create() builds from the providers
    public final int kind;


    /**
     * Every case of the switch stores the same ten providers unchanged, so kind affects only which
     * branch of create() runs; the raw ComponentProvider parameters are accepted without checking
     * their element types.
     */
    public ServiceProvider(ComponentProvider _connectionsProvider, ComponentProvider _contextProvider, ComponentProvider _settingsProvider, ComponentProvider _adsProvider, ComponentProvider _defaultsProvider, ComponentProvider _executorProvider, ComponentProvider _dbProvider, ComponentProvider _sessionProvider, ComponentProvider _clientProvider, ComponentProvider _optionsProvider, int kind) {
        this.kind = kind;
        switch (kind){
            case 1: this.connectionsProvider = _connectionsProvider;
                this.contextProvider = _contextProvider;
                this.settingsProvider = _settingsProvider;
                this.adsProvider = _adsProvider;
                this.defaultsProvider = _defaultsProvider;
                this.executorProvider = _executorProvider;
                this.dbProvider = _dbProvider;
                this.sessionProvider = _sessionProvider;
                this.clientProvider = _clientProvider;
                this.optionsProvider = _optionsProvider; break;
            case 2:
                this.connectionsProvider = _connectionsProvider;
                this.contextProvider = _contextProvider;
                this.settingsProvider = _settingsProvider;
                this.adsProvider = _adsProvider;
                this.defaultsProvider = _defaultsProvider;
                this.executorProvider = _executorProvider;
                this.dbProvider = _dbProvider;
                this.sessionProvider = _sessionProvider;
                this.clientProvider = _clientProvider;
                this.optionsProvider = _optionsProvider;
                break;
            default:
                this.connectionsProvider = _connectionsProvider;
                this.contextProvider = _contextProvider;
                this.settingsProvider = _settingsProvider;
                this.adsProvider = _adsProvider;
                this.defaultsProvider = _defaultsProvider;
                this.executorProvider = _executorProvider;
                this.dbProvider = _dbProvider;
                this.sessionProvider = _sessionProvider;
                this.clientProvider = _clientProvider;
                this.optionsProvider = _optionsProvider;
                break;
        }
    }


    @Override
    public final Object create() {

        int i = this.kind;
        if (i == 0){

            e2_2 connection = connectionsProvider.create();
            // contextProvider must also implement ContextSource, because the context comes from
            // provide() rather than create(); any other object makes this cast throw
            // ClassCastException.
            Context context = ((ContextSource) contextProvider).provide();
            AdSettings settings = settingsProvider.create();
            u4<AdPayload> ads = adsProvider.create();
            // Defaults come from the static AdDefaultsHolder.value rather than from
            // defaultsProvider, and they are passed to Checks.verify before FileItem is built.
            AdDefaults defaults = AdDefaultsHolder.value;
            Checks.verify(defaults);
            ScheduledExecutorService executor = executorProvider.create();
            AdDatabase db = dbProvider.create();
            AdSession session = sessionProvider.create();
            final AdClient client = clientProvider.create();
            AdOptions options = ((AdOptionsSource) optionsProvider).provide();
            return new FileItem(connection, context, settings, ads, defaults, executor, db, session, client, options);
        }
        if (i == 1){

            // In kind 1 the first three slots are not used as providers: each is cast to a source
            // type and its module field is read directly, so the objects passed as
            // connectionsProvider, contextProvider and settingsProvider must be
            // AdEventHandlerSource, AdEventFilterSource and AdEventReporterSource respectively.
            AdEventHandler eventHandler = ((AdEventHandlerSource) (Object) this.connectionsProvider).module.eventHandler;
            AdEventFilter eventFilter = ((AdEventFilterSource) (Object) this.contextProvider).module.eventFilter;
            AdEventReporter eventReporter = ((AdEventReporterSource) (Object) this.settingsProvider).module.eventReporter;
            // The remaining slots yield their values through create() with a runtime cast, or
            // through provide() for the last three, so a slot holding a value of another type
            // fails here with ClassCastException.
            AdRenderer renderer = (AdRenderer) adsProvider.create();
            AdLoader loader = (AdLoader) defaultsProvider.create();
            AdMonitor monitor = (AdMonitor) executorProvider.create();
            Context context = (Context) dbProvider.create();
            AdTracker tracker = ((AdTrackerSource) (Object) sessionProvider).provide();
            AdOptions options = ((AdOptionsSource) (Object) clientProvider).provide();
            AdLogger logger = ((AdLoggerSource) (Object) optionsProvider).provide();

            return new x2_2(eventHandler, eventFilter, eventReporter, renderer, loader, monitor, context, tracker, options, logger);
        }

        // Any kind other than 0 or 1, for example 2, lands here: connectionsProvider supplies the
        // Context and contextProvider the Executor, which shifts every dependency relative to the
        // field names.
        Context context = ((ContextSource) (Object) this.connectionsProvider).provide();
        Executor executor = (Executor)this.contextProvider.create();
        AdSettings settings = this.settingsProvider.create();
        AdOptions options = ((AdOptionsSource) (Object) this.adsProvider).provide();
        // The scheduler and the b2_2 are not injected: each call takes
        // SchedulerSource.defaultScheduler() and constructs a new b2_2 for the AdRequestService.
        final Scheduler scheduler = SchedulerSource.defaultScheduler();
        final b2_2 component = new b2_2();
        AdEventStore eventStore = (AdEventStore)this.dbProvider.create();
        AdClient client = (AdClient)this.sessionProvider.create();
        AdDatabase db = (AdDatabase)this.clientProvider.create();
        AdSession session = (AdSession)this.optionsProvider.create();
        return new AdRequestService(context, executor, settings, options, scheduler, component, eventStore, client, db, session);
    }
}

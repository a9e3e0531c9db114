package com.valratro.walkeer.onmiwaylily;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for the tests and the start under Robolectric, which only records the
 * services an app starts or binds: creates each service once, delivers its start commands,
 * answers bindService with its binder, and idles the main and worker loopers until nothing is
 * left. External storage is mounted, and AsyncTasks run as they are executed.
 */
public class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bindable(AudioCacheService.class);
    }

    /** Makes bindService for this service connect with the service's own binder. */
    public final <S extends Service> S bindable(Class<S> type) {
        S service = service(type);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, type),
                service.onBind(new Intent(app, type)));
        return service;
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public final <S extends Service> S service(Class<S> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (S) service;
    }

    /** Delivers every start command recorded so far, and those they lead to, until all is idle. */
    public final void run() {
        run(true);
    }

    /**
     * As run(); with workers false only the main looper is idled, so a command (a CANCEL) reaches
     * its service while a worker thread is held busy, as the system delivers it.
     */
    public final void run(boolean workers) {
        idle(workers);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle(workers)) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private void idle(boolean workers) {
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (workers && looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}

package app.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import handler.MainLooperHandler;

final class MainThreadExecutor implements Executor {

    private final Handler handler = new MainLooperHandler(Looper.getMainLooper());

    public MainThreadExecutor() {
    }

    @Override
    public final void execute(Runnable runnable) {
        // Queues onto the main looper, so runnables run later on the main thread, never inline.
        handler.post(runnable);
    }
}

/*
 * Holds one process-wide single-thread executor, so tasks handed to getIoExecutor run one at a
 * time in submission order.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class AppExecutors {
    private static final AppExecutors instance = new AppExecutors();
    private final Executor ioExecutor = Executors.newSingleThreadExecutor();

    public static AppExecutors getInstance() {
        return instance;
    }

    public Executor getIoExecutor() {
        return ioExecutor;
    }
}

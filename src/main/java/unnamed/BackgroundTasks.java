package unnamed;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work handed off the calling thread, run in order on one background thread, and a plain sleep.
 */
public class BackgroundTasks {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTasks");
        thread.setDaemon(true);
        return thread;
    });

    public static void post(Runnable task) {
        executor.execute(task);
    }

    // screens and controllers: numbered queues (3 file and sample jobs, 7 capture), each one
    // background thread that runs its tasks in order
    public static final HashMap<Integer, ExecutorService> queues = new HashMap<>();

    public static synchronized void execute(int queue, Runnable task) {
        ExecutorService service = queues.get(queue);
        if (service == null) {
            service = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "BackgroundTasks-" + queue);
                thread.setDaemon(true);
                return thread;
            });
            queues.put(queue, service);
        }
        service.execute(task);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

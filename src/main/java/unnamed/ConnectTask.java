/*
 * Runs one connection step for a ServiceClient: under the client's lock it records a pending
 * completion source, bumps a shared connection counter and starts connecting with the next task in
 * the chain.
 */
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class ConnectTask extends ConnectTaskBase {
    public final ConnectTaskBase nextTask;
    public final TaskCompletionSource taskSource;
    public final ServiceClient client;

    /**
     * taskSource0 goes to the base class, while taskSource1 becomes the pending source set in
     * execute.
     */
    public ConnectTask(ServiceClient client, TaskCompletionSource taskSource0, TaskCompletionSource taskSource1, ConnectTaskBase nextTask) {
        super(taskSource0);
        this.taskSource = taskSource1;
        this.nextTask = nextTask;
        this.client = client;
    }

    @Override
    public final void execute() {
        synchronized (ServiceClient.getLock(client)) {
            ServiceClient.setPendingSource(client, taskSource);
            // getAndIncrement returns the old count, so the first connect (0 to 1) is silent and
            // the second (1 to 2) warns, yet both still go on to connect.
            if (ServiceClient.getConnectionCounter(client).getAndIncrement() > 0) {
                ServiceClient.getLogger(client).warn("Already connected to the service.");
            }
            ServiceClient.startConnect(client, nextTask);
        }
    }
}

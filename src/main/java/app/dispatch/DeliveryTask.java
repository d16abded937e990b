package app.dispatch;

final class DeliveryTask implements Runnable {
    final TaskResult result;
    final ResultCallbacks owner;

    DeliveryTask(ResultCallbacks owner, TaskResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        TaskResult task = this.result;
        ResultCallbacks owner = this.owner;

        // Check and call happen under one hold of the owner's lock; with no callback set, the
        // result is dropped.
        synchronized (ResultCallbacks.lock(owner)) {
            if (ResultCallbacks.callback(owner) != null) {
                ResultCallbacks.callback(owner).deliver(task);
            }
        }
    }
}

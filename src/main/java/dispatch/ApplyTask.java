/*
 * Runnable that holds a host and a request given at construction and, when run, passes both to
 * Host.handleRequest.
 */
package dispatch;

import request.Request;

final class ApplyTask implements Runnable {
    final Host host;
    final Request request;

    ApplyTask(Host host, Request request) {
        this.host = host;
        this.request = request;
    }

    @Override
    public final void run() {
        Host.handleRequest(host, request);
    }
}

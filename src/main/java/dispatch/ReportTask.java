/*
 * Runnable that, when run, gets the host's callback through Host.getCallback and passes a new
 * CommandMessage built from 4 to its onEvent.
 */
package dispatch;

import message.CommandMessage;

final class ReportTask implements Runnable {
    final Host host;

    ReportTask(Host host) {
        this.host = host;
    }

    @Override
    public final void run() {
        Host.getCallback(host).onEvent(new CommandMessage(4));
    }
}

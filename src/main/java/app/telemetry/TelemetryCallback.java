package app.telemetry;

import tasks.ResultCallback;

import client.ReportConfig;

import dispatch.PairAction;

public final class TelemetryCallback implements PairAction {
    public final ReportConfig config;

    public TelemetryCallback(ReportConfig config) {
        this.config = config;
    }

    /**
     * Both arguments are cast unchecked, so o must be a TelemetryClient and o1 a ResultCallback.
     */
    @Override
    public final void accept(Object o, Object o1) {
        TelemetryClient telemetryClient = (TelemetryClient) o;
        ResultCallback resultCallback = (ResultCallback) o1;

        ((TelemetryStub) telemetryClient.getService()).sendConfig(config);
        // Completed only after sendConfig returns; if sendConfig throws, the callback is never
        // completed.
        resultCallback.complete(null);
    }
}

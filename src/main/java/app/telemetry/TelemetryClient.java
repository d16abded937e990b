package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import client.ClientBase;
import client.ClientConfig;
import client.ClientSettings;

import dispatch.ConnectionCallbacks;
import dispatch.ConnectionFailedListener;

import catalog.Features;

import model.Feature;

/**
 * Client for the telemetry service; its request bundle comes from the ClientConfig given at
 * construction.
 */
public final class TelemetryClient extends ClientBase {
    private final ClientConfig config;

    public TelemetryClient(Context context, Looper looper, ClientSettings clientSettings, ClientConfig config, ConnectionCallbacks connectionCallback, ConnectionFailedListener connectionFailed) {
        super(context, looper, 270, clientSettings, connectionCallback, connectionFailed);
        this.config = config;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean isTelemetrySupported() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface toServiceInterface(IBinder iBinder) {
        TelemetryStub telemetryService;
        // A null binder yields null rather than a stub.
        if (iBinder == null) {
            telemetryService = null;
        } else {
            // Must use the same descriptor as getServiceDescriptor; an in-process binder returns
            // its own stub, otherwise the remote binder is wrapped.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (queryLocalInterface instanceof TelemetryStub) {
                telemetryService = (TelemetryStub) queryLocalInterface;
            } else {
                telemetryService = new TelemetryStub(iBinder);
            }
        }
        return telemetryService;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return Features.FEATURES;
    }

    @Override
    protected final Bundle getRequestBundle() {
        return config.toBundle();
    }
}

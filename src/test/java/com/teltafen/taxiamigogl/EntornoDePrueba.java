package com.teltafen.taxiamigogl;

import org.junit.rules.ExternalResource;

import standin.BackendStandIn;

/**
 * What every test of the app stands on: before it, the backend stand-in running with its seed
 * data restored; after it (and after the class's own @After), the app's services ended while the
 * test's Android still holds their receivers.
 */
public final class EntornoDePrueba extends ExternalResource {

    @Override
    protected void before() throws Exception {
        BackendStandIn.ensureStarted();
        BackendStandIn.reset();
    }

    @Override
    protected void after() {
        DeviceHost.terminaServicios();
    }
}

/*
 * Stand-in for Google Play services' Api (com.google.android.gms.common.api): names one Play services
 * API (such as LocationServices.API) that a GoogleApiClient connects to. Written for this project
 * from its callers.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

}

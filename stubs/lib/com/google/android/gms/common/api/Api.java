// Plain stand-in for Google Play services' Api, written for this project: a named token for addApi.
package com.google.android.gms.common.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

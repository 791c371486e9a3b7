package it.lorbenor.native_ar_sdk;

public final class R {
    private R() {
    }
}

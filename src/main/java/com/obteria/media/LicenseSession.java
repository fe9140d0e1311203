package com.obteria.media;

// Opaque session object passed to LicenseCallback callbacks.
class LicenseSession {
}

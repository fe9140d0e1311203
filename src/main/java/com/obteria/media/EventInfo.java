package com.obteria.media;

// Opaque event information passed to EventListener callbacks.
class EventInfo {
}

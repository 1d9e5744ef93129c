package com.fenreren.hil.A;

/**
 * The engine that serves the request frames. No code calls the engine through this type, so it
 * declares nothing.
 */
public interface H {
}

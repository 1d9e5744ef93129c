/*
 * Runs once connected; per LifecycleTest, a listener that throws is reported.
 */
package com.fenreren.hil;

/**
 * Called once the engine is connected to S3. Listed in
 * <code>META-INF/services/com.fenreren.hil.StartListener</code>.
 */
public interface StartListener {

    void start();
}

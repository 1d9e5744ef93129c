package com.com.is2t.hil.obfs.mt.E;

/**
 * The engine's public monitor: an object that mocks may synchronize on.
 */
public class c {
}

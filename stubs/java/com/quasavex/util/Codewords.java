// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.util;

/**
 * Raw codewords of a decoded symbol. The stand-in decoder never reports them: the app does not
 * turn codeword output on.
 */
public class Codewords {
}

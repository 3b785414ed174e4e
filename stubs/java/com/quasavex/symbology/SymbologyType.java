// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.symbology;

/**
 * The symbologies the stand-in decoder can report.
 */
public enum SymbologyType {
    SymbologyType_Code128,
    SymbologyType_Code39,
    SymbologyType_Code93,
    SymbologyType_Interleaved2of5,
    SymbologyType_EAN8,
    SymbologyType_EAN13,
    SymbologyType_UPCA,
    SymbologyType_UPCE,
    SymbologyType_QR
}

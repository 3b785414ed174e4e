// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.decoder;

import com.quasavex.symbology.SymbologyType;
import com.quasavex.util.Codewords;

import java.util.List;

/**
 * Results of doDecode, on the caller's thread. Corners are x0,y0..x3,y3 in frame pixels.
 */
public interface CortexDecoderLibraryCallback {
    void receivedDecodedData(String text, SymbologyType symbologyType);

    void receivedMultipleDecodedData(String[] texts, SymbologyType[] symbologyTypes);

    void receiveBarcodeCorners(int[] cornerpoints);

    void receiveMultipleBarcodeCorners(List<int[]> cornerpointsList);

    void receivedDecodedCodewordsData(Codewords codewords);

    void barcodeDecodeFailed(boolean timeOut);

    void multiFrameDecodeCount(int count);
}

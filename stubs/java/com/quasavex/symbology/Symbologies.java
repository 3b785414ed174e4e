// A stand-in for the licensed decoder SDK, written for this project.
package com.quasavex.symbology;

import android.content.Context;

/**
 * Symbology settings. They are process-wide: every property object writes the same state, which
 * the decoder reads on each frame. QR is off and EAN-13 on until set otherwise.
 */
public class Symbologies {
    public static volatile boolean qrEnabled = false;
    public static volatile boolean ean13Enabled = true;

    public enum QRPropertiesPolarity {
        QRPropertiesPolarity_Either
    }

    public enum DotCodePropertiesPolarity {
        DotCodePropertiesPolarity_Either
    }

    /**
     * ZXing reads Model 2 QR codes, mirrored ones too, dark on light only. It has no switch for
     * model 1, mirror or polarity, so those settings are taken and have no effect.
     */
    public static class QRProperties {
        public void setEnabled(Context context, boolean enabled) {
            qrEnabled = enabled;
        }

        public void setModel1DecodingEnabled(Context context, boolean enabled) {
        }

        public void setMirrorDecodingEnabled(Context context, boolean enabled) {
        }

        public void setPolarity(Context context, QRPropertiesPolarity polarity) {
        }
    }

    public static class EAN13Properties {
        public void setEnabled(Context context, boolean enabled) {
            ean13Enabled = enabled;
        }
    }

    /**
     * ZXing has no DotCode reader, so these settings are taken and have no effect.
     */
    public static class DotCodeProperties {
        public void setEnabled(Context context, boolean enabled) {
        }

        public void setMirrorDecodingEnabled(Context context, boolean enabled) {
        }

        public void setPolarity(Context context, DotCodePropertiesPolarity polarity) {
        }
    }
}

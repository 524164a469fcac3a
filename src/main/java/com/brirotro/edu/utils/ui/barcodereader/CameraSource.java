/*
 * Camera source type for the barcode reader: start takes a SurfaceHolder and is declared to return
 * a CameraSource, and getPreviewSize is declared to return a Size.
 */
package com.brirotro.edu.utils.ui.barcodereader;

import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

public class CameraSource {

    public CameraSource start(SurfaceHolder holder) throws IOException {
        throw null;
    }

    public Size getPreviewSize() {
        throw null;
    }
}

package com.brirotro.edu.utils.ui.barcodereader;

import android.view.SurfaceHolder;

import com.google.android.gms.common.images.b_2;

import java.io.IOException;

public class CameraSource {

    public CameraSource start(SurfaceHolder holder) throws IOException {
        throw null;
    }

    public b_2 getPreviewSize() {
        throw null;
    }
}

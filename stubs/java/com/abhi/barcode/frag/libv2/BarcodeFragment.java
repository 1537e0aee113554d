// Stand-in for the barcode-fragment library's BarcodeFragment (not served by a registry): there is no camera, so
// the view is a plain black box and frames are handed in through decodeFrame, which decodes them with zxing.
package com.abhi.barcode.frag.libv2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class BarcodeFragment extends Fragment {
    private IScanResultHandler resultHandler;
    private IScanFlashListener flashListener;
    private boolean flashOn;

    public void setScanResultHandler(IScanResultHandler handler) {
        this.resultHandler = handler;
    }

    public void setScanFlashListener(IScanFlashListener listener) {
        this.flashListener = listener;
    }

    public boolean getFlashState() {
        return flashOn;
    }

    public void turnOnFlash() {
        setFlash(true);
    }

    public void turnOffFlash() {
        setFlash(false);
    }

    /**
     * Only records the state and tells the listener; no camera light is switched, unlike the
     * library, which drives the camera's flash.
     */
    private void setFlash(boolean on) {
        flashOn = on;
        if (flashListener != null) {
            flashListener.flashState(on);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View preview = new View(getActivity());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    /** Decodes one camera frame; on a hit passes it to the result handler and returns true. */
    public boolean decodeFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Result result;
        try {
            result = new MultiFormatReader().decode(bitmap, hints);
        } catch (ReaderException e) {
            return false;
        }
        if (resultHandler != null) {
            resultHandler.scanResult(new ScanResult(result));
        }
        return true;
    }
}

/*
 * Decodes barcodes from camera preview frames with a ZXing MultiFormatReader limited to a chosen
 * set of formats. onPreviewFrame rotates each frame when the screen is portrait and crops it to
 * the framing rectangle through buildLuminanceSource. It then decodes the frame as is, and again
 * with inverted luminance if that finds nothing. A hit goes to the ResultHandler on the main
 * thread, and the handler is then cleared so only one result is delivered; a miss requests the
 * next frame as a one-shot callback. setFormats rebuilds the reader, and a null list means all
 * SUPPORTED_FORMATS.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import com.google.zxing.common.HybridBinarizer;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.DisplayUtils;

public class ZXingScannerView extends BarcodeScannerView {


    /**
     * All 17 ZXing formats, used whenever no custom list has been given to setFormats.
     */
    public static final List SUPPORTED_FORMATS = new ArrayList<BarcodeFormat>();
    static {
        SUPPORTED_FORMATS.add(BarcodeFormat.AZTEC);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODABAR);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_39);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_93);
        SUPPORTED_FORMATS.add(BarcodeFormat.CODE_128);
        SUPPORTED_FORMATS.add(BarcodeFormat.DATA_MATRIX);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_8);
        SUPPORTED_FORMATS.add(BarcodeFormat.EAN_13);
        SUPPORTED_FORMATS.add(BarcodeFormat.ITF);
        SUPPORTED_FORMATS.add(BarcodeFormat.MAXICODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.PDF_417);
        SUPPORTED_FORMATS.add(BarcodeFormat.QR_CODE);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_14);
        SUPPORTED_FORMATS.add(BarcodeFormat.RSS_EXPANDED);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_A);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_E);
        SUPPORTED_FORMATS.add(BarcodeFormat.UPC_EAN_EXTENSION);
    }

    private MultiFormatReader reader;
    private ResultHandler resultHandler;
    private List formats;

    public ZXingScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Runs before formats is ever set, so the first reader accepts every supported format.
        setupReader();
    }

    private void setupReader() {
        Map hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // The POSSIBLE_FORMATS hint limits which decoders the reader tries.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    public Collection<BarcodeFormat> getFormats() {
        // null means no custom list was set; an empty list passed to setFormats is returned as is.
        if(formats == null) {
            return SUPPORTED_FORMATS;
        }
        return formats;
    }

    /**
     * Returns null when getFramingRectInPreview gives no crop rectangle or when the source constructor throws, so
     * callers must check for null before decoding.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview(width, height);
        if (rect == null) {
            return null;
        }
        // Go ahead and assume it's YUV rather than die.
        PlanarYUVLuminanceSource source = null;
        try {
            source = new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                    rect.width(), rect.height(), false);
        } catch (Exception e) {

        }
        return source;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // With no handler the frame is dropped and no next frame is requested, so scanning pauses
        // until scanForResult resumes the preview.
        if (resultHandler == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            int width = size.width;
            int height = size.height;

            // For rotation counts 1 and 3 the width and height are swapped before they reach getFramingRectInPreview and
            // the luminance source, so the crop and the buffer size use the same orientation as
            // the data returned by getRotatedData.
            if(DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT) {
                int rotationCount = getRotationCount();
                if(rotationCount == 1 || rotationCount == 3) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                data = getRotatedData(data, camera);
            }
            Result rawResult = null;
            LuminanceSource source = buildLuminanceSource(data, width, height);
            if (source != null) {

                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

                try {
                    // decodeWithState keeps the hints from setupReader, whereas decode would reset
                    // them.
                    rawResult = reader.decodeWithState(bitmap);
                } catch (ReaderException re) {

                } catch (NullPointerException npe) {

                } catch (ArrayIndexOutOfBoundsException aoe){

                } finally {
                    // reset clears per-decode reader state whether or not the decode succeeded,
                    // before the inverted pass or the next frame.
                    reader.reset();
                }

                // The second pass uses the source from invert() with the same reader and hints; only
                // NotFoundException is absorbed here.
                if (rawResult == null) {

                    // Inverted luminance lets codes printed light on dark be read.
                    LuminanceSource invertedSource = source.invert();
                    BinaryBitmap invertedBitmap = new BinaryBitmap(new HybridBinarizer(invertedSource));
                    try {
                        rawResult = reader.decodeWithState(invertedBitmap);
                    } catch (NotFoundException nfe) {

                    } finally {
                        reader.reset();
                    }
                }
            }

            // Copied into a final local so the posted Runnable can capture it.
            final Result finalRawResult = rawResult;

            if (finalRawResult != null) {
                // The result is posted to the main looper, so handleResult and stopCameraPreview() always run on
                // the main thread, whatever thread delivered the frame.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set the result handler to null to discard subsequent calls to
                        // onPreviewFrame.
                        ResultHandler tmpResultHandler = resultHandler;
                        resultHandler = null;

                        // The preview stops before the handler runs, so scanning restarts only
                        // when the preview is resumed, for example by scanForResult.
                        stopCameraPreview();

                        if (tmpResultHandler != null) {
                            tmpResultHandler.handleResult(finalRawResult);
                        }
                    }
                });
            } else {
                // Preview callbacks are one-shot, so each failed frame re-arms the callback to
                // receive the next one.
                camera.setOneShotPreviewCallback(this);
            }
        } catch(RuntimeException e) {
            // A RuntimeException anywhere above is only logged, and the callback is not re-armed
            // for this frame.
            Log.e("ZXingScannerView", e.toString(), e);
        }
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats;
        // The reader is rebuilt so the new list takes effect on the next frame; null restores all
        // supported formats.
        setupReader();
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void scanForResult(ResultHandler resultHandler) {
        // Unlike setResultHandler, this also resumes the preview so frames start arriving again.
        this.resultHandler = resultHandler;
        super.resumeCameraPreview();
    }

    public interface ResultHandler {
        public void handleResult(Result rawResult);
    }
}

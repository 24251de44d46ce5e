/*
 * Reports a finished crop as the output Uri, pixel size and offsets, or the error.
 */
package app.crop.callback;

import android.net.Uri;

import androidx.annotation.NonNull;

public interface CropCallback {

    void onCropComplete(@NonNull Uri resultUri, int imageWidth, int imageHeight, int offsetX, int offsetY);

    void onCropError(@NonNull Throwable e);
}

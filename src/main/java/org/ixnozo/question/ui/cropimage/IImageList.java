/*
 * Declares a parcelable list of IImage entries that is opened against a ContentResolver and later
 * closed or deactivated, with lookup by index or Uri, removal, bucket-id mapping and per-index
 * thumbnail checks.
 */
package org.ixnozo.question.ui.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

/**
 * A list of IImage objects.
 */
public interface IImageList extends Parcelable {
    public int getCount();

    public IImage getImageAt(int i);

    public IImage getImageForUri(Uri uri);

    public int getImageIndex(IImage image);

    public void open(ContentResolver cr);

    public void close();

    public HashMap<String, String> getBucketIds();

    public boolean removeImage(IImage image);

    public boolean removeImageAt(int i);

    public void checkThumbnail(int i) throws IOException;

    public void deactivate();

    public boolean isEmpty();
}

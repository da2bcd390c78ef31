/*
 * Serves files from the app's assets folder through a content provider, using the URI path without
 * its leading slash as the asset name. The two open methods return the asset's descriptor, and
 * query returns a one-row cursor with the display name, the size when it is known, the MIME type
 * and a data value. Every file is reported as image/jpeg. onCreate sets the shared asset manager,
 * which the open and query methods read.
 */
package com.mivorio.dev628657.app617728;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * FileAssetProvider provides a Cursor describing a requested URI
 * and serves the file from the /assets folder of the application
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set once in onCreate and used by both open methods and by query.
     */
    private AssetManager assetManager;

    /**
     * Builds the FileNotFoundException text from a string resource, with the requested URI filled
     * in.
     */
    private static String getOpenErrorMessage(Uri uri) {
        return MivorioApplication.getAppContext().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same MIME type is given for every URI, whatever the asset really holds.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Removes the leading slash so the path matches an asset name, e.g. "/img/a.jpg" becomes
        // "img/a.jpg".
        String fileName = uri.getPath().substring(1);
        if (fileName != null)
        {
            try {
                return assetManager.openFd(fileName);
            }
            catch (IOException e) {
                // Any IOException from openFd, such as a missing asset, is rethrown as
                // FileNotFoundException with the URI in the message.
                throw new FileNotFoundException(getOpenErrorMessage(uri));
            }
        }
        else {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // The MIME filter and options are ignored, so this resolves an asset exactly as
        // openAssetFile does.
        String fileName = uri.getPath().substring(1);
        if (fileName != null)
        {
            try {
                return assetManager.openFd(fileName);
            }
            catch (IOException e) {
                throw new FileNotFoundException(getOpenErrorMessage(uri));
            }
        }
        else {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // see if we can read the file and get its size
        long fileSize = 0;
        String fileName = uri.getPath().substring(1);
        if (fileName != null) {
            try {
                // The descriptor is opened only to read its length and is closed right away. A
                // failed close is ignored because the size is already known.
                AssetFileDescriptor afd = assetManager.openFd(fileName);
                if (afd != null) {
                    fileSize = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException ignored) {
                    }
                } else {
                    fileSize = 0;
                }
            } catch (IOException e) {
                fileSize = 0;
            }
        }
        String columns = null;
        // A size of 0 can mean an empty asset or one that could not be opened. Either way the
        // _size column is left out, so such a row has three columns instead of four.
        if (fileSize == 0) {
            columns = "_display_name,mime_type,_data";
        } else {
            columns = "_display_name,_size,mime_type,_data";
        }

        MatrixCursor cursor = new MatrixCursor(columns.split(","));
        if (fileSize == 0) {
            // Values follow the column order above, and _data holds only the last path segment:
            // for "/img/a.jpg" both name and data are "a.jpg".
            cursor.addRow(new Object[]{uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()});
        } else {
            cursor.addRow(new Object[]{uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Assets are read-only here, so updates change nothing and report 0 rows.
        return 0;
    }
}

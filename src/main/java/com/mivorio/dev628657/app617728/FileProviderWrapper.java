/*
 * Subclasses FileProvider, adding no members or behavior of its own.
 */
package com.mivorio.dev628657.app617728;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}

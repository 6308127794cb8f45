/*
 * Empty FileProvider subclass; all file-sharing behaviour comes from FileProvider.
 */
package com.lanrovia;

import android.support.v4.content.FileProvider;

public class PureFileProvider extends FileProvider { }

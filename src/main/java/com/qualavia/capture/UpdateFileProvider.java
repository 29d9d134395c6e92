/*
 * An empty FileProvider subclass that inherits all of its behaviour.
 */
package com.qualavia.capture;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}

package com.quamevia.tools.exporter;

import java.io.File;
import java.io.OutputStream;

/**
 * export writes the result to the configured file, and exportAsStream returns it instead.
 * export throws IllegalStateException when there is nothing to write and UncheckedIOException when
 * the file can't be written.
 */
public interface Export {

	void export();
	OutputStream exportAsStream();
	
	void setExportFile(File file);
}

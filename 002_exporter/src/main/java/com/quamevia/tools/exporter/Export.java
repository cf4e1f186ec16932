package com.quamevia.tools.exporter;

import java.io.File;
import java.io.OutputStream;

/**
 * export writes the result to the configured file, and exportAsStream returns it instead.
 */
public interface Export {

	void export();
	OutputStream exportAsStream();
	
	void setExportFile(File file);
}

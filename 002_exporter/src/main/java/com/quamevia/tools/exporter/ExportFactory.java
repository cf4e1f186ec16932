package com.quamevia.tools.exporter;

/**
 * Hands out the exporter that an ExportType holds, or null when that type has none.
 */
public class ExportFactory {

	public static Export get(ExportType type) {
		return type.getExport();
	}
}

/*
 * Runs a Word export from a fixed HTML template path to a fixed .doc path when started directly.
 */
package com.quamevia.tools.exporter;

import java.io.IOException;

@Deprecated
public class ExcelHandle{

	public static void main(String[] args) throws IOException {
		WordExport export = (WordExport) ExportFactory.get(ExportType.WORD);
		export.setTplFile("d:/999.html");
		export.setDesFile("d:/999.doc");
		export.export();
	}

}

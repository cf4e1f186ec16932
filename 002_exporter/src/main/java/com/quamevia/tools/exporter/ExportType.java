/*
 * Maps each export format to its file extension and, for Excel, CSV and Word only, to one exporter
 * instance that is created with the enum and shared by every caller of getExport.
 */
package com.quamevia.tools.exporter;

public enum ExportType {

	TEXT(".txt",null),
	HTML(".html",null),
	EXCEL(".xlsx",new ExcelExport()),
	CSV(".csv",new CsvExport()),
	WORD(".docx",new WordExport()),
	PDF(".pdf",null),
	IMG_PNG(".png",null),
	IMG_JPEG(".jpg",null);
	
	protected String fileExt;
	protected Export export;
	
	ExportType(String fileExt,Export export){
		this.fileExt = fileExt;
		this.export = export;
	};

	public String getFileExt() {
		return fileExt;
	}

	public Export getExport() {
		return export;
	}

}

/*
 * Exports a Word document by copying an HTML template byte for byte, without filling in any data.
 * export writes the copy to the destination file and exportAsStream writes it to memory. Both
 * fields start null, so a template must be set first, and export also needs a destination from
 * setDesFile or setExportFile.
 */
package com.quamevia.tools.exporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/***
 * 使用html模版导出word文件：文档内容即模版的html，Word和LibreOffice按格式打开
 */
public final class WordExport implements Export {

	private File tplFile = null;
	private File desFile = null;

	WordExport(){
	}

	@Override
	public void export() {
		try {
			// Without REPLACE_EXISTING, an existing destination would make the copy throw
			// FileAlreadyExistsException.
			Files.copy(tplFile.toPath(), desFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public OutputStream exportAsStream() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Files.copy(tplFile.toPath(), out);
			return out;
		} catch (IOException e) {
			// Unlike export, a read failure here is printed and reported as null.
			e.printStackTrace();
			return null;
		}
	}

	public void setTplFile(String tplFile) {
		this.tplFile = new File(tplFile);
	}

	public void setDesFile(String desFile) {
		this.desFile = new File(desFile);
	}

	@Override
	public void setExportFile(File file) {
		this.desFile = file;
	}
}

/*
 * Tests the CSV, Excel and Word exporters as ExportFactory hands them out, writing templates into
 * a temporary folder and reading the output back. The expected values spell out the template
 * rules. A <%field cell takes a field of the current object. Cells marked <!%_L1_... and
 * >!%_L1_... open and close a block of rows that repeats for each item of list L1. The whole
 * template repeats once for each object in the data. For Excel, every sheet is filled this way,
 * and merged regions, styles and row breaks are carried along. The last test covers the null and
 * exception paths.
 */
package com.quamevia.tools.exporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExportTest {

	/**
	 * Two orders with two and three L1 items, so every expected output shows the block repeated a
	 * different number of times.
	 */
	private static final JSONArray DATA = JSONArray.fromObject("[{title:'T1',total:'3',L1:[{name:'a1',qty:1},{name:'a2',qty:2}]},"
			+ "{title:'T2',total:'9',L1:[{name:'b1',qty:3},{name:'b2',qty:4},{name:'b3',qty:5}]}]");

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void exportFactoryHandsOutTheExporterOfEachType() {
		assertTrue(ExportFactory.get(ExportType.CSV) instanceof CsvExport);
		assertTrue(ExportFactory.get(ExportType.EXCEL) instanceof ExcelExport);
		assertTrue(ExportFactory.get(ExportType.WORD) instanceof WordExport);
		assertNull(ExportFactory.get(ExportType.PDF));
	}

	@Test
	public void csvRepeatsTheListBlockForEachObjectToFileAndStream() throws IOException {
		// '|' stands for a line break. Each object's lines end with an empty line, the last object
		// included, which gives the doubled separator.
		String expected = "name,T1|a1,1|a2,2|end,x||name,T2|b1,3|b2,4|b3,5|end,x||";
		assertEquals(expected, csv(DATA, "name,<%title", "<!%_L1_name,>!%_L1_qty", "end,x"));
		CsvExport export = (CsvExport) ExportFactory.get(ExportType.CSV);
		File des = folder.newFile("out.csv");
		export.setExportFile(des);
		export.export();
		assertEquals(expected, new String(Files.readAllBytes(des.toPath())).replace(System.lineSeparator(), "|"));
	}

	@Test
	public void csvSeesAnEndMarkerInTheFirstColumn() throws IOException {
		// With the markers on separate lines the block is two lines long, so each item yields its
		// name line and then its qty line.
		assertEquals("name,T1|a1,x|1,y|a2,x|2,y|end,z||name,T2|b1,x|3,y|b2,x|4,y|b3,x|5,y|end,z||",
				csv(DATA, "name,<%title", "<!%_L1_name,x", ">!%_L1_qty,y", "end,z"));
	}

	@Test
	public void csvWritesTheBlockOnceEmptyForARecordWithoutItsList() throws IOException {
		// T2 has no L1, yet its block is still written once with empty values, which leaves the
		// bare comma.
		assertEquals("name,T1|a1,1|end,x||name,T2|,|end,x||", csv(JSONArray.fromObject("[{title:'T1',L1:[{name:'a1',qty:1}]},{title:'T2'}]"),
				"name,<%title", "<!%_L1_name,>!%_L1_qty", "end,x"));
	}

	@Test
	public void excelFillsEachSheetPerObjectWithItsRegionsAndStyles() throws IOException {
		XSSFWorkbook tpl = new XSSFWorkbook();
		for (String name : new String[] { "A", "B" }) {
			XSSFSheet sheet = tpl.createSheet(name);
			// Only the title is bold and only the header is filled, so the checks below can tell
			// the copied styles apart.
			row(sheet, 0, "<%title", "", "").getCell(0).setCellStyle(style(tpl, true, false));
			XSSFRow header = row(sheet, 1, "Item", "Qty", "");
			header.getCell(0).setCellStyle(style(tpl, false, true));
			row(sheet, 2, "<!%_L1_name", ">!%_L1_qty");
			row(sheet, 3, "Total", "<%total", "");
			// A1:C1 spans the title row and B4:C4 the total's value, so their copies show how the
			// rows shift.
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
			sheet.addMergedRegion(new CellRangeAddress(3, 3, 1, 2));
		}
		// POI keeps temporary files for streamed workbooks under poifiles in java.io.tmpdir; an
		// unchanged count shows the export leaves none behind.
		File poiFiles = new File(System.getProperty("java.io.tmpdir"), "poifiles");
		int tempFiles = poiFiles.exists() ? poiFiles.list().length : 0;
		XSSFWorkbook out = excel(tpl, DATA, false);
		assertEquals(tempFiles, poiFiles.list().length);
		for (int s = 0; s < 2; s++) {
			XSSFSheet sheet = out.getSheetAt(s);
			// T1 with its two items fills rows 1–5 and T2 with three items fills rows 6–11, so the
			// totals land on rows 5 and 11, which matches B5:C5 and B11:C11.
			assertEquals("T1|Item|a1|a2|Total|T2|Item|b1|b2|b3|Total", column(sheet, 0));
			// These values are read with getStringCellValue, which POI refuses on numeric cells,
			// so quantities and totals must come out as text cells.
			assertEquals("|Qty|1|2|3||Qty|3|4|5|9", column(sheet, 1));
			assertEquals("[A1:C1, B5:C5, A6:C6, B11:C11]", regions(sheet));
			// A single break after index 4, the last row of T1, separates the copies; no break
			// follows the last copy.
			assertArrayEquals(new int[] { 4 }, sheet.getRowBreaks());
			for (int first : new int[] { 0, 5 }) {
				XSSFCellStyle title = sheet.getRow(first).getCell(0).getCellStyle();
				XSSFCellStyle header = sheet.getRow(first + 1).getCell(0).getCellStyle();
				XSSFCellStyle body = sheet.getRow(first + 2).getCell(0).getCellStyle();
				assertTrue(title.getFont().getBold());
				assertFalse(header.getFont().getBold());
				assertEquals(FillPatternType.SOLID_FOREGROUND, header.getFillPatternEnum());
				assertFalse(body.getFont().getBold());
				assertEquals(FillPatternType.NO_FILL, body.getFillPatternEnum());
			}
		}
	}

	@Test
	public void excelListOnTheFirstTemplateRowKeepsEveryItem() throws IOException {
		XSSFWorkbook tpl = new XSSFWorkbook();
		XSSFSheet sheet = tpl.createSheet();
		row(sheet, 0, "<!%_L1_name", ">!%_L1_qty");
		row(sheet, 1, "end");
		XSSFSheet out = excel(tpl, DATA, true).getSheetAt(0);
		// The list sits on the very first template row and still keeps every item; the break after
		// index 2 falls on T1's end row.
		assertEquals("a1|a2|end|b1|b2|b3|end", column(out, 0));
		assertArrayEquals(new int[] { 2 }, out.getRowBreaks());
	}

	@Test
	public void excelPlacesRegionsAroundTwoListsAMultiRowBlockAndMissingOrEmptyLists() throws IOException {
		XSSFWorkbook tpl = new XSSFWorkbook();
		XSSFSheet sheet = tpl.createSheet();
		row(sheet, 0, "<%title", "");
		row(sheet, 1, "<!%_L1_name", "x");
		row(sheet, 2, ">!%_L1_qty", "", "");
		row(sheet, 3, "mid", "");
		row(sheet, 4, "<!%_L2_name", ">!%_L2_qty");
		row(sheet, 5, "end", "");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 1, 2));
		sheet.addMergedRegion(new CellRangeAddress(3, 3, 0, 1));
		sheet.addMergedRegion(new CellRangeAddress(5, 5, 0, 1));
		JSONArray data = JSONArray.fromObject("[{title:'T1',L1:[{name:'a1',qty:1},{name:'a2',qty:2}],L2:[{name:'c1',qty:7}]},"
				+ "{title:'T2',L2:[]}]");
		XSSFSheet out = excel(tpl, data, true).getSheetAt(0);
		// For T1, the two-line L1 block fills rows 2–5, then come mid on row 6, the single L2 item
		// on row 7 and end on row 8. T2 starts on row 9 and gets one empty copy of the L1 block
		// (rows 10–11) and one of the empty L2 block (row 13).
		assertEquals("T1|a1|1|a2|2|mid|c1|end|T2|||mid||end", column(out, 0));
		// A region inside a block repeats with each item (B3:C3 and B5:C5 on the qty rows) and
		// also on the empty copy (B11:C11); a region outside a block moves down by the rows added
		// above it.
		assertEquals("[A1:B1, B3:C3, B5:C5, A6:B6, A8:B8, A9:B9, B11:C11, A12:B12, A14:B14]", regions(out));
	}

	@Test
	public void excelCopiesMergedRegionsOfATemplateWithoutList() throws IOException {
		XSSFWorkbook tpl = new XSSFWorkbook();
		XSSFSheet sheet = tpl.createSheet();
		row(sheet, 0, "<%title", "");
		row(sheet, 1, "x");
		sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 1));
		XSSFSheet out = excel(tpl, DATA, true).getSheetAt(0);
		// Without a list, each copy is exactly as tall as the template, so the region moves down
		// two rows.
		assertEquals("T1|x|T2|x", column(out, 0));
		assertEquals("[A1:B1, A3:B3]", regions(out));
	}

	@Test
	public void wordExportWritesTheHtmlTemplateToFileAndStream() throws IOException {
		byte[] html = "<html><body><h1>Report</h1></body></html>".getBytes(StandardCharsets.UTF_8);
		File tpl = folder.newFile("t.html");
		Files.write(tpl.toPath(), html);
		File des = new File(folder.getRoot(), "t.doc");
		WordExport export = (WordExport) ExportFactory.get(ExportType.WORD);
		export.setTplFile(tpl.getPath());
		export.setDesFile(des.getPath());
		export.export();
		assertArrayEquals(html, Files.readAllBytes(des.toPath()));
		assertArrayEquals(html, ((ByteArrayOutputStream) export.exportAsStream()).toByteArray());
		// A destination inside a missing folder makes export throw instead of creating the folder.
		export.setDesFile(new File(folder.getRoot(), "missing/t.doc").getPath());
		assertThrows(UncheckedIOException.class, export::export);
	}

	@Test
	public void noDataOrATemplateThatIsNotXlsxGivesNullAndExportFails() throws IOException {
		File des = new File(folder.getRoot(), "out");
		File missing = new File(folder.getRoot(), "missing/out");
		CsvExport csv = (CsvExport) ExportFactory.get(ExportType.CSV);
		csv.setTplFile(template("t.csv", "a,b"));
		csv.setData(new JSONArray());
		// With empty data, exportAsStream gives null and export throws IllegalStateException
		// instead of writing anything.
		assertNull(csv.exportAsStream());
		csv.setExportFile(des);
		assertThrows(IllegalStateException.class, csv::export);
		csv.setData(DATA);
		// Once data is present, a missing destination folder surfaces as UncheckedIOException.
		csv.setExportFile(missing);
		assertThrows(UncheckedIOException.class, csv::export);
		ExcelExport excel = (ExcelExport) ExportFactory.get(ExportType.EXCEL);
		excel.setData(null);
		// An empty workbook is a valid xlsx template, so the null here comes from the null data
		// alone.
		excel.setTplFile(save(new XSSFWorkbook()));
		assertNull(excel.exportAsStream());
		excel.setExportFile(missing);
		excel.setData(DATA);
		assertThrows(UncheckedIOException.class, excel::export);
		// A .xls file holding plain text is not xlsx: the stream is null, export throws
		// IllegalStateException, and no destination file is created.
		excel.setTplFile(template("t.xls", "a"));
		assertNull(excel.exportAsStream());
		excel.setExportFile(des);
		assertThrows(IllegalStateException.class, excel::export);
		assertFalse(des.exists());
	}

	private String csv(JSONArray data, String... lines) throws IOException {
		CsvExport export = (CsvExport) ExportFactory.get(ExportType.CSV);
		export.setTplFile(template("t.csv", String.join("\n", lines)));
		export.setData(data);
		// The template joins its lines with \n, but the output uses the platform separator, so
		// only the platform separator is mapped to '|'.
		return export.exportAsStream().toString().replace(System.lineSeparator(), "|");
	}

	private XSSFWorkbook excel(XSSFWorkbook tpl, JSONArray data, boolean ignoreStyle) throws IOException {
		ExcelExport export = (ExcelExport) ExportFactory.get(ExportType.EXCEL);
		export.setTplFile(save(tpl));
		export.setData(data);
		export.setIgnoreStyle(ignoreStyle);
		return new XSSFWorkbook(new ByteArrayInputStream(((ByteArrayOutputStream) export.exportAsStream()).toByteArray()));
	}

	private File template(String name, String text) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private File save(XSSFWorkbook tpl) throws IOException {
		File file = new File(folder.getRoot(), "t.xlsx");
		try (FileOutputStream out = new FileOutputStream(file)) {
			tpl.write(out);
		}
		return file;
	}

	private static XSSFRow row(XSSFSheet sheet, int index, String... values) {
		XSSFRow row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
		return row;
	}

	private static XSSFCellStyle style(XSSFWorkbook wb, boolean bold, boolean filled) {
		XSSFCellStyle style = wb.createCellStyle();
		XSSFFont font = wb.createFont();
		font.setBold(bold);
		style.setFont(font);
		if (filled) {
			// Any solid fill will do, since the assertions only check the fill pattern.
			style.setFillForegroundColor((short) 13);
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		return style;
	}

	private static String column(XSSFSheet sheet, int col) {
		List<String> values = new ArrayList<>();
		for (int r = 0; r <= sheet.getLastRowNum(); r++) {
			// Every row up to the last one must exist, a missing cell reads as empty, and a cell
			// that is not text makes getStringCellValue throw.
			values.add(sheet.getRow(r).getCell(col) == null ? "" : sheet.getRow(r).getCell(col).getStringCellValue());
		}
		return String.join("|", values);
	}

	private static String regions(XSSFSheet sheet) {
		List<String> regions = new ArrayList<>();
		for (CellRangeAddress region : sheet.getMergedRegions()) {
			// Regions keep the order getMergedRegions returns, so each expected string fixes their
			// order as well.
			regions.add(region.formatAsString());
		}
		return regions.toString();
	}
}

/*
 * Fills an .xlsx template with a JSON array of objects, then either writes the result to a file or
 * returns it as a byte buffer. readAndWriteData creates one output sheet for each template sheet,
 * with the same name. It copies the whole template into that sheet once per object, stacked
 * downward, and replaces marker cells with that object's values. A start marker and an end marker
 * make the rows from one to the other repeat once per item of the array the markers name. While
 * copying it records where each copy starts and each repeated block, and addMergedRegions uses
 * both to place the template's merged regions in every copy.
 */
package com.quamevia.tools.exporter;

import io.github.imrobin.commons.Log;
import io.github.imrobin.commons.Stopwatch;
import io.github.imrobin.commons.StringUtil;
import io.github.imrobin.commons.collection.CollectionUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;

/***
 * 使用模版导出excel文件，每个数据对象按模版生成一个表格
 */
public final class ExcelExport implements Export {
	private final static Logger LOGGER = Log.get(ExcelExport.class);

	/**
	 * Position in the list being repeated. It is reset to 0 for each object and whenever a list
	 * finishes, and cells that read list items use it to pick the item.
	 */
	private int index = 0;
	/**
	 * Last output row written before the current object's copy began. The same value is also kept
	 * in the per-sheet list that addMergedRegions reads.
	 */
	private int sheetOfRowNum = 0;
	/**
	 * Starts true, so template styles and fonts are copied only after setIgnoreStyle(false).
	 */
	private boolean ignoreStyle = true;// 是否忽略样式
	private File tplFile = null;
	private File desFile = null;
	private JSONArray data = null;

	ExcelExport(){};
	ExcelExport(File tplFile,File desFile){
		this.tplFile = tplFile;
		this.desFile = desFile;
	}
	
	ExcelExport(File tplFile,File desFile,JSONArray data){
		this.tplFile = tplFile;
		this.desFile = desFile;
		this.data = data;
	}

	/**
	 * Builds the whole workbook in memory first, then opens desFile, creating or truncating it,
	 * and copies the bytes into it. Errors while closing either stream are printed, not thrown.
	 */
	@Override
	public void export() {
		ByteArrayOutputStream out = null;
		FileOutputStream fileOut = null;
		try {
			out = readAndWriteData(tplFile,data);
			if (out == null) throw new IllegalStateException("nothing to export from " + tplFile);
            fileOut = new FileOutputStream(desFile);  
            out.writeTo(fileOut);
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}finally{
			try {
				if(out != null){
					out.close();
				}
				if(fileOut != null){
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the buffer that export would write. Where export would throw, this returns null,
	 * because readAndWriteData's null is passed straight through.
	 */
	@Override
	public OutputStream exportAsStream(){
		return readAndWriteData(tplFile,data);
	}
	

	/**
	 * Returns null when the template name does not end in .xlsx, when data is null or empty, or
	 * when reading or writing fails; in that last case the exception is only printed. Closing a
	 * ByteArrayOutputStream has no effect, so the returned buffer still holds the bytes after the
	 * inner finally block closes it.
	 */
	public ByteArrayOutputStream readAndWriteData(File tplFile,JSONArray data) {
		LOGGER.info("readAndWriteData start.");
		LOGGER.debug("export data:"+data);
		Stopwatch watch = Stopwatch.begin();
		XSSFWorkbook modelWb = null;
		SXSSFWorkbook wb = null;
		FileInputStream fis = null;
		ByteArrayOutputStream out = null;

		try {
			fis = new FileInputStream(tplFile);
			if (tplFile.getName().endsWith(".xlsx") && fis != null) {
				modelWb = new XSSFWorkbook(fis);
				List<ModelTool> modelTools = new ArrayList<>();
				if (data != null && data.size() > 0) {
					JSONArray listArray = null;
					int listArraySize = 0;
					int numOfSheet = modelWb.getNumberOfSheets();
					XSSFSheet modelSheet = null;
					// At most 500 rows stay in memory. Earlier rows are flushed to temporary files
					// and can no longer be read back; dispose() below deletes those files.
					wb = new SXSSFWorkbook(500);
					SXSSFSheet sheet = null;
					SXSSFRow row = null;
					SXSSFCell cell = null;
					JSONObject jsonObject = null;
					int dataLength = data.size();
					int firstRowNum, lastRowNum, firstCellNum, lastCellNum;
					XSSFRow modelRow = null;
					XSSFCell modelCell = null;
					XSSFCellStyle xCellStyle = null;
					XSSFCellStyle style = null;
					XSSFFont desFont = null;
					XSSFFont srcFont = null;
					// 每个模版样式只生成一个输出样式，同一模版样式的单元格共用
					Map<Short, XSSFCellStyle> styles = new HashMap<>();
					// Every object is copied into each of these output sheets.
					for (int i = 0; i < numOfSheet; i++) {
						modelSheet = modelWb.getSheetAt(i);
						String sheetName = modelSheet.getSheetName();
						sheet = wb.createSheet(sheetName);
						List<List<ModelTool>> modelToolLists = new ArrayList<>();
						List<Integer> sheetRowCountList = new ArrayList<>();

						// Each pass copies the whole template sheet below whatever earlier objects
						// wrote.
						for (int n = 0; n < dataLength; n++) {
							String flag = null;
							modelTools = new ArrayList<>();
							jsonObject = data.optJSONObject(n);
							// Taken before any row of this copy exists, so it is the row offset
							// that addMergedRegions adds to template rows for object n.
							sheetOfRowNum = sheet.getLastRowNum();
							sheetRowCountList.add(sheetOfRowNum);
							index = 0;
							firstRowNum = modelSheet.getFirstRowNum();
							lastRowNum = modelSheet.getLastRowNum();
							// Template row of the current list's start marker; the end marker
							// jumps back here to repeat the block.
							int currentRow = 0;
							for (int j = firstRowNum; j <= lastRowNum; j++) {
								if (CollectionUtil.isNotEmpty(listArray)) {
									listArraySize = listArray.size();
									if (StringUtil.isNotBlank(flag)) {
										LOGGER.debug("index:" + index + ", listArray:" + listArray.toString());
									}
								}
								modelRow = modelSheet.getRow(j);
								// Template rows that are absent or have no cells are skipped and
								// produce no output row.
								if (modelRow == null) {
									continue;
								}
								firstCellNum = modelRow.getFirstCellNum();
								lastCellNum = modelRow.getLastCellNum();
								if (firstCellNum == -1 || lastCellNum == -1) {
									continue;
								}
								row = null;
								// Rows are appended after the sheet's last row. Only the first
								// object's template row 0 is placed explicitly at output row 0.
								if (n == 0) {
									if (j == 0 && index == 0) {
										row = sheet.createRow(0);
									} else {
										row = sheet.createRow(sheet.getLastRowNum() + 1);
									}
								} else {
									// Puts a row break after the previous object's last row so
									// each later copy starts a new printed page. It is set only
									// when template row 0 is copied.
									if (j == 0 && index == 0) {
										sheet.setRowBreak(sheet.getLastRowNum());
									}
									row = sheet.createRow(sheet.getLastRowNum() + 1);
								}
								// Height and column widths come from the template, so each copy
								// keeps its layout even when styles are ignored.
								row.setHeightInPoints(modelRow.getHeightInPoints());
								for (int k = firstCellNum; k < lastCellNum; k++) {
									modelCell = modelRow.getCell(k);
									if (modelCell != null) {
										sheet.setColumnWidth(modelCell.getColumnIndex(),
												modelSheet.getColumnWidth(modelCell.getColumnIndex()));
										cell = row.createCell(k);
										if (!ignoreStyle) {// 根据要求 ，处理样式
											style = modelCell.getCellStyle();
											xCellStyle = styles.get(style.getIndex());
											if (xCellStyle == null) {
												xCellStyle = (XSSFCellStyle) wb.createCellStyle();
												setCellStyle(style, xCellStyle);
												srcFont = style.getFont();
												desFont = (XSSFFont) wb.createFont();
												setFont(srcFont, desFont);
												xCellStyle.setFont(desFont);
												styles.put(style.getIndex(), xCellStyle);
											}
											cell.setCellStyle(xCellStyle);
										}
										String cellValue = getCellValue(modelCell);
										if (cellValue != null && cellValue.length() > 0
												&& cellValue.startsWith("<%")) {// 单个元素
											// Everything after "<%" is the key, so "<%total" reads
											// total from the object. A missing key leaves the cell
											// empty.
											String value = cellValue.substring(2, cellValue.length());// 截取键值
											if (jsonObject.has(value)) {// 取到相应的键值对
												cell.setCellValue(jsonObject.opt(value).toString());
											}
										} else if (cellValue != null && cellValue.length() > 0
												&& (cellValue.startsWith("<!%_L") || cellValue.startsWith(">!%_L"))) {
											// 一对标签，做数组而处理
											if (cellValue.startsWith("<!%_L")) {
												currentRow = j;
											}
											// These are the two characters after "<!%_":
											// "<!%_L1_name" gives array key "L1" and field "name",
											// the text after the last underscore. Without an array
											// under that key the cells stay empty.
											String flag1 = cellValue.substring(4, 6);
											// The list is looked up again only when a marker names
											// a different key from the last one. That keeps index
											// counting through the same list across all its rows.
											if (!flag1.equals(flag)) {
												flag = flag1;
												listArray = jsonObject.optJSONArray(flag);
												listArraySize = listArray == null ? 0 : listArray.size();
											}

											// The field is the last underscore-separated part, so
											// "<!%_L1_order_no" reads no, not order_no.
											String[] array = cellValue.split("_");
											if (array.length > 0) {
												String value = array[array.length - 1];
												// When index is past the end of the list, as always
												// happens with a missing list, the cell stays empty.
												if (listArray != null && index < listArraySize) {
													JSONObject listArrayItem = listArray.optJSONObject(index);
													Object obj = listArrayItem.opt(value);
													if (obj != null) {
														cell.setCellValue(obj.toString());
													}
												}
											}

										} else if (cellValue != null && cellValue.length() > 0
												&& cellValue.startsWith("<!_L")) {
											// 一对标签，做数组而处理
											String flag1 = cellValue.substring(3, 5);
											if (!flag1.equals(flag)) {
												flag = flag1;
												listArray = jsonObject.optJSONArray(flag);
												listArraySize = listArray == null ? 0 : listArray.size();
											}

											String[] array = cellValue.split("_");
											if (array.length > 0) {
												String value = array[array.length - 1];
												if (listArray != null && index < listArraySize) {
													JSONObject listArrayItem = listArray.optJSONObject(index);
													Object obj = listArrayItem.opt(value);
													if (obj != null) {
														cell.setCellValue(obj.toString());
													}
												}
											}
										} else {
											// Any other template text is copied as-is, including
											// the single space getCellValue returns for blank
											// cells.
											cell.setCellValue(cellValue);
										}

										// Example: a block on template rows 5 to 6 with 3 items.
										// At the end marker index goes from 0 to 1, j becomes 4,
										// and the loop's j++ returns to row 5. After the third
										// pass index reaches 3 and resets to 0, and the loop moves
										// past row 6. The increment happens partway through the
										// row, so cells to the right of the end marker already
										// read the next item.
										if (cellValue != null && cellValue.length() > 0
												&& cellValue.startsWith(">!%_L")) {// 记录模版位置的关键节点
											// 数据集未遍历完时回到列表起始行重复填充，否则重置index
											LOGGER.debug("当前数据集第" + index + "行, index=" + index);
											index++;
											if (index < listArraySize) {
												j = currentRow - 1;
											} else {
												index = 0;
											}

											// Recorded once, when the list finishes: the block from
											// currentRow to this row, repeated listArraySize times.
											// A missing or empty list writes its block once, as
											// if it were no list.
											if (CollectionUtil.isNotEmpty(listArray) && index == 0) {
												ModelTool modelTool = new ModelTool(currentRow, j,
														listArraySize, listArraySize);
												modelTools.add(modelTool);
											}
										}
									}
								}
							}
							// One entry per object, empty when it has no list, so modelToolLists
							// and sheetRowCountList stay aligned by object index.
							modelToolLists.add(modelTools);
						}

						// Merged regions are added once per sheet, after every object's rows
						// exist.
						addMergedRegions(modelSheet, sheet, modelToolLists, sheetRowCountList,
								dataLength);

					}// end for sheet

					try {
						out = new ByteArrayOutputStream();
						wb.write(out);
						watch.stop();
						LOGGER.info("readAndWriteData end, use " + watch.getDuration() + "ms.");
						return out;
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							wb.close();
							if(out!=null) out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// Runs on every path once the streaming workbook exists, including a failed write.
			if(wb!=null) wb.dispose();
			try {
				if(fis!=null) fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Copies the template's merged regions into each object's copy. They are shifted to where that
	 * copy was written and repeated for list rows.
	 */
	private void addMergedRegions(XSSFSheet srcSheet, SXSSFSheet desSheet, List<List<ModelTool>> modelToolLists,
			List<Integer> sheetRowCountList, int arrayCount) {
		LOGGER.info("addMergedRegions start.");
		Stopwatch watch = Stopwatch.begin();
		int modelToolSize = 0;
		// Example: lists of 3 and 2 items in the first object and 4 items in the second give
		// sizeAll values of 3, 5 and 9.
		if (CollectionUtil.isNotEmpty(modelToolLists)) {
			// 将对象模版的size叠加，第2个对象对应的size是 第2个对象中的size+第1个的size，3依次类推
			int size = 0;
			modelToolSize = modelToolLists.size();
			for (int n = 0; n < modelToolSize; n++) {
				List<ModelTool> toolList = modelToolLists.get(n);
				int toolSize = toolList.size();
				for (int j = 0; j < toolSize; j++) {
					ModelTool model = toolList.get(j);
					size += model.getSize();
					model.setSizeAll(size);
				}
			}
		}

		int sheetmergerCount = srcSheet.getNumMergedRegions();
		if (modelToolSize > 0) {
			ModelTool model = null;
			CellRangeAddress address = null;
			CellRangeAddress ca = null;
			List<ModelTool> moToolList = null;
			for (int m = 0; m < modelToolSize; m++) {
				// The first copy starts at this recorded row. Later copies start one row below it,
				// which is why an extra 1 is added when m > 0.
				int currentRowCount = sheetRowCountList.get(m);// 每张新表需要加上之前已经生成的行索引值
				moToolList = modelToolLists.get(m);
				if (moToolList.isEmpty()) {// 没有列表的对象，合并单元格都按列表区域之前的处理
					// A start and end of Integer.MAX_VALUE put every region before the list. Each
					// region is therefore added once, shifted by the object's offset.
					moToolList = Collections.singletonList(new ModelTool(Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0));
				}
				int toolSize = moToolList.size();
				int rowsAdded = 0;// rows that the lists before this one added
				for (int n = 0; n < toolSize; n++) {
					model = moToolList.get(n);
					int rows = model.getEndRow() - model.getStartRow() + 1;
					sheetmergerCount = srcSheet.getNumMergedRegions(); // 获得合并单元格数量
					int firstRow, lastRow, firstColumn, lastColumn;
					for (int i = 0; i < sheetmergerCount; i++) {
						ca = srcSheet.getMergedRegion(i);
						int srcFirstRow = ca.getFirstRow();
						int srcLastRow = ca.getLastRow();
						firstColumn = ca.getFirstColumn();
						lastColumn = ca.getLastColumn();
						address = null;
						// 组装模版合并单元格内容
						// Each region is added once: before the first list, in a list, or after a list
						// and before the next one.
						if (srcFirstRow < model.getStartRow() && n == 0) { // 列表区域之前的合并单元格
							firstRow = (srcFirstRow + currentRowCount);
							lastRow = (srcLastRow + currentRowCount);
							if (m > 0) { // 第一个表格不需要做行索引处理
								firstRow = (srcFirstRow + currentRowCount + 1);
								lastRow = (srcLastRow + currentRowCount + 1);
							}
							address = new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
							desSheet.addMergedRegion(address);
						} else if (srcFirstRow >= model.getStartRow() && srcFirstRow <= model.getEndRow()) { 
							// Adds one region per list item, each one block lower than the last.
							for (int j = 0; j < model.getSize(); j++) {// 按数据集的数量逐行向下填充合并区域
								// Example: a region on template rows 5 to 6, in a 2-row block with
								// 3 items, at offset 0 with no earlier lists, is added at rows
								// 5-6, 7-8 and 9-10.
								firstRow = (srcFirstRow + currentRowCount + rowsAdded + j * rows);
								lastRow = (srcLastRow + currentRowCount + rowsAdded + j * rows);
								if (m > 0) {// 第一个表格不需要做行索引处理
									firstRow = (srcFirstRow + currentRowCount + 1 + rowsAdded + j * rows);
									lastRow = (srcLastRow + currentRowCount + 1 + rowsAdded + j * rows);
								}
								address = new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
								desSheet.addMergedRegion(address);
							}
						} else if (srcFirstRow > model.getEndRow()
								&& (n == toolSize - 1 || srcFirstRow < moToolList.get(n + 1).getStartRow())) {// 列表区域之后的合并单元格
							// Example: a one-row list at template row 5 with 3 items and a region at
							// template row 7. In the first copy it lands on 7 + 0 + 3 - 1 = 9. In
							// a copy at offset 20 it lands on 7 + 20 + 3 = 30, the same place
							// relative to that copy's start row, 21.
							firstRow = (srcFirstRow + currentRowCount + rowsAdded + (model.getSize() - 1) * rows + 1);
							lastRow = (srcLastRow + currentRowCount + rowsAdded + (model.getSize() - 1) * rows + 1);
							if (m == 0) {
								firstRow = firstRow - 1;
								lastRow = lastRow - 1;
							}
							address = new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn);
							desSheet.addMergedRegion(address);
						}
					}
					// Each list of s items over r rows pushes later template rows down by (s - 1)
					// * r. For 3 items over 2 rows that is 4.
					rowsAdded += (model.getSize() - 1) * rows;
				}
			}
		}
		watch.stop();
		LOGGER.info("addMergedRegions end, use " + watch.getDuration() + "ms.");
	}

	/**
	 * Returns the template text that drives the copy: strings unchanged, booleans as true or
	 * false, formulas as their formula text, and numbers as a double such as 3.0. Null, blank and
	 * other cells give a single space. Template formulas therefore reach the output as plain text.
	 */
	private String getCellValue(Cell cell) {
		if (cell == null)
			return " ";
		if (cell.getCellTypeEnum() == CellType.STRING) {
			return cell.getStringCellValue();
		} else if (cell.getCellTypeEnum() == CellType.BOOLEAN) {
			return String.valueOf(cell.getBooleanCellValue());
		} else if (cell.getCellTypeEnum() == CellType.FORMULA) {
			return cell.getCellFormula();
		} else if (cell.getCellTypeEnum() == CellType.NUMERIC) {
			return String.valueOf(cell.getNumericCellValue());
		}
		return " ";
	}

	/**
	 * The size is set twice, once in twentieths of a point and once in points, both taken from the
	 * template font.
	 */
	private void setFont(XSSFFont srcFont, XSSFFont desFont) {
		desFont.setColor(srcFont.getXSSFColor());
		desFont.setFontName(srcFont.getFontName());
		desFont.setItalic(srcFont.getItalic());
		desFont.setBold(srcFont.getBold());
		desFont.setFontHeight(srcFont.getFontHeight());
		desFont.setCharSet(srcFont.getCharSet());
		desFont.setFontHeightInPoints(srcFont.getFontHeightInPoints());
		desFont.setUnderline(srcFont.getUnderline());
		desFont.setTypeOffset(srcFont.getTypeOffset());
	}

	/**
	 * The fill colour is copied only when the template style has one; otherwise the new style
	 * keeps its default.
	 */
	private void setCellStyle(XSSFCellStyle srcStyle, XSSFCellStyle desStyle) {
		desStyle.setDataFormat(srcStyle.getDataFormat());
		desStyle.setRotation(srcStyle.getRotation());
		desStyle.setFillPattern(srcStyle.getFillPatternEnum());
		XSSFColor foregroundColor = srcStyle.getFillForegroundColorColor();
		if (foregroundColor != null)
			desStyle.setFillForegroundColor(foregroundColor);
		desStyle.setBorderBottom(srcStyle.getBorderBottomEnum());
		desStyle.setBorderTop(srcStyle.getBorderTopEnum());
		desStyle.setBorderLeft(srcStyle.getBorderLeftEnum());
		desStyle.setBorderRight(srcStyle.getBorderRightEnum());
		desStyle.setAlignment(srcStyle.getAlignmentEnum());
		desStyle.setVerticalAlignment(srcStyle.getVerticalAlignmentEnum());
		desStyle.setBottomBorderColor(srcStyle.getBottomBorderColor());
		desStyle.setTopBorderColor(srcStyle.getTopBorderColor());
		desStyle.setLeftBorderColor(srcStyle.getLeftBorderColor());
	}

	/**
	 * Pass false to copy template styles and fonts into the output. The flag is read while cells
	 * are copied.
	 */
	public void setIgnoreStyle(boolean ignoreStyle) {
		this.ignoreStyle = ignoreStyle;
	}

	public void setTplFile(File tplFile) {
		this.tplFile = tplFile;
	}

	public void setDesFile(File desFile) {
		this.desFile = desFile;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSheetOfRowNum() {
		return sheetOfRowNum;
	}

	public void setSheetOfRowNum(int sheetOfRowNum) {
		this.sheetOfRowNum = sheetOfRowNum;
	}
	public JSONArray getData() {
		return data;
	}
	public void setData(JSONArray data) {
		this.data = data;
	}
	@Override
	public void setExportFile(File file){
		this.desFile = file;
	}
}

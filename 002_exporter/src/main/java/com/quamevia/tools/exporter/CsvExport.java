/*
 * Fills a comma-separated template with values from a JSON array, writing one copy of the template
 * per array element into an in-memory buffer, which export then saves to a destination file.
 * readAndWriteData rereads the template for each element: "<%key" cells are replaced with the
 * element's field, and other cells are copied as they are. Rows from a "<!%" cell to a ">!%" cell
 * are held back until the closing row is seen, then repeated once per object of a nested array.
 * Both export methods read the template, destination and data from the fields, so those must be
 * set first.
 */
package com.quamevia.tools.exporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public final class CsvExport implements Export {
	
	public static final int NORMAL = 0;//常规模式
	public static final int START = 1;//开始导出配置模式
	public static final int END = 2;//结束配置模式
	
	/**
	 * Template, destination and records used by export and exportAsStream; all stay null with the
	 * no-argument constructor.
	 */
	private File tplFile = null;
	private File desFile = null;
	
	private JSONArray data = null;
	
	CsvExport(){
	}
	
	CsvExport(File tplFile,File desFile){
		this.tplFile = tplFile;
		this.desFile = desFile;
	}
	
	CsvExport(File tplFile,File desFile,JSONArray data){
		this.tplFile = tplFile;
		this.desFile = desFile;
		this.data = data;
    }

	/**
	 * The whole output is built in memory first, so the destination file is only created once
	 * filling has produced a buffer; a null buffer, from empty data or a failure while filling,
	 * becomes an IllegalStateException.
	 */
	@Override
	public void export() {
		
		ByteArrayOutputStream out = null;		
        FileOutputStream fileOut = null;
        
        try {
        	out = readAndWriteData(tplFile,data);
        	if(out == null) throw new IllegalStateException("nothing to export from " + tplFile);
            fileOut = new FileOutputStream(desFile);
            out.writeTo(fileOut);
        }catch ( FileNotFoundException e){  
        	throw new UncheckedIOException(e);
        }catch (IOException e) { 
        	throw new UncheckedIOException(e);
        } finally {
        	try {
				if(out != null) out.close();
				if(fileOut != null) fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }  
	}

	/**
	 * Returns null instead of throwing when there are no records or filling failed.
	 */
	@Override
	public OutputStream exportAsStream() {
		return readAndWriteData(tplFile,data);
	}
	public ByteArrayOutputStream readAndWriteData(File tplFile,JSONArray data){
		List<String> list = null;
		JSONArray listArray = null;
		int rowFlag = NORMAL;
		int index = 0;
		int cellCount = 0; 
		String line = null;
		InputStreamReader isr = null;
		BufferedReader reader = null;
		BufferedWriter bw = null;
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter outWriter = new OutputStreamWriter(out);
		
		try {
			isr = new InputStreamReader (new FileInputStream (tplFile), "GBK");
			reader = new BufferedReader(isr);
			bw = new BufferedWriter(outWriter);
			
			// The limit is the template's byte length plus one; GBK decodes each character from at
			// least one byte, so the mark survives reading the whole file and reset can rewind it
			// for the next record.
			reader.mark((int)tplFile.length() + 1);//标记模板开头，每条数据处理后回到此处
			if(data == null || data.size() == 0) return null;
			
			for(int k = 0; k < data.size(); k++){
				JSONObject jsonObject = data.optJSONObject(k);
				while((line = reader.readLine()) != null) {
					if(line.length() == 0){
						continue;
					}
					
					// Counts columns from commas, because split below drops trailing empty cells:
					// "a,<%name,," gives 4 here, while split yields only two items.
					cellCount = line.length() - line.replace(",", "").length() + 1;
					
					if(rowFlag == NORMAL || rowFlag == END){
						rowFlag = NORMAL;
					}
					
					String valueOfRow = "";
					String[] item = line.split(",");
					// Only a line made of commas alone splits into nothing; ",,," writes back
					// three commas.
					if(item.length == 0){
						for(int i = 1; i < cellCount; i++){
							bw.write(",");
						}
					} else {
						for(int i = 0; i < item.length; i++){
							String value = item[i];
							if(value.startsWith("<!%")){
	    			    		list = new ArrayList<String>();
	    			    		list.add(line);
	    			    		rowFlag = START;
	    			    	}else if(value.startsWith(">!%")){
	    			    			if(list != null && !list.contains(line)){
		    			    			list.add(line);
		    			    		}
	    			    		rowFlag = END;
	    			    	} else if(i == 0 && rowFlag == START){
	    			    		if(list != null && !list.contains(line)){
	    			    			list.add(line);
	    			    		}
	    			    	}
	    					// A "<%key" cell becomes the record's value for key, or empty if the
	    					// key is absent.
	    					if(value.startsWith("<%")){
	    						String attString = value.substring(2, value.length());
	    						if(jsonObject.has(attString)){
	    							valueOfRow += jsonObject.opt(attString).toString();
	    						}
	    					} else {
	    						valueOfRow += value;
	    					}
	    					
	    					if(i < item.length - 1)
								valueOfRow += ",";
						}
						if(rowFlag == NORMAL){
							bw.write(valueOfRow);
							// Pads back the dropped trailing cells: with name = x the example row
							// becomes "a,x" plus 4 - 2 commas, giving "a,x,,".
							for(int j = 0; j < cellCount - item.length; j++){
								bw.write(",");
							}
						}
					}
					// After the closing row, the buffered rows are emitted once per element of the
					// nested array, with index selecting the current element.
					if(list != null && list.size() > 0 && rowFlag == END){
						for(int i = 0; i < list.size(); i++){
							valueOfRow = "";
							String[] items = list.get(i).split(",");
							for (int j = 0; j < items.length; j++) {
								String value = items[j];
								if(value.startsWith("<!%") || value.startsWith(">!%") || value.startsWith("<!")){
									if(value.startsWith("<!%") || value.startsWith(">!%")){
										// The nested array is looked up under the two characters
										// at positions 4 and 5 of the marker cell and parsed from
										// the value's string form; an absent key leaves no array,
										// so these cells come out empty.
										String flag = value.substring(4, 6);
										if(jsonObject.has(flag)){
											listArray = JSONArray.fromObject(jsonObject.opt(flag).toString());
										} else {
											listArray = null;
										}
									}
									// The field name is whatever follows the last underscore of
									// the cell.
									String[] array = value.split("_");
									if(array.length > 0){
										String attString = array[array.length-1];
										if(listArray != null && index < listArray.size() && listArray.optJSONObject(index).has(attString)){
											valueOfRow += listArray.optJSONObject(index).opt(attString).toString();
										}
									}
								} else {
									valueOfRow += value;
								}
								// At the last cell of the last buffered row, move to the next
								// element; i = -1 restarts the block at its first row after the
								// loop increment, otherwise the block ends and normal mode
								// resumes.
								if(j == items.length - 1 && i == list.size() - 1){
									index ++;
									if(listArray != null && index < listArray.size()){
										i = -1;
									} else {
										index = 0;
										rowFlag = NORMAL;
									}
								}
								if(j < items.length - 1)
    					    		valueOfRow += ",";
							}
							
							bw.write(valueOfRow);
							for(int j = 0; j < cellCount - items.length; j++){
								bw.write(",");
							}
							// The last row of the final repetition gets its line break from the
							// normal-mode check below instead.
							if(rowFlag != NORMAL)
								bw.newLine();//新行
						}
					}
					if(rowFlag == NORMAL){
						bw.newLine();
					}
				}
				// Separates records with a blank line, then rewinds to the template start for the
				// next record.
				bw.newLine();//新行
				reader.reset();
			}
			return out;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			// Closing the buffered writer flushes the text into out, so the returned buffer is
			// only complete after this finally block; the text is encoded in the platform default
			// charset, and closing a ByteArrayOutputStream leaves its contents usable.
			if (bw != null)
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (outWriter != null)
				try {
					outWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (out != null)
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

		}
		
	}
	
	public File getTplFile() {
		return tplFile;
	}

	public void setTplFile(File tplFile) {
		this.tplFile = tplFile;
	}

	public File getDesFile() {
		return desFile;
	}

	public void setDesFile(File desFile) {
		this.desFile = desFile;
	}

	public JSONArray getData() {
		return data;
	}

	public void setData(JSONArray data) {
		this.data = data;
	}

	/**
	 * Same effect as setDesFile.
	 */
	@Override
	public void setExportFile(File file) {
		this.desFile = file;
	}
}

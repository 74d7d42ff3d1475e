/*
 * Reads the first sheet of a workbook into rows, keyed by the position of each wanted title in the
 * titles array. The first physical row builds a title-to-column map, so the sheet's column order
 * need not match the titles array. Each later row is read through that map and is kept only when
 * at least one wanted cell has text.
 */
package com.af.v4.system.common.core.proxy.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.json.JSONArray;
import org.springframework.stereotype.Service;

/**
 * 基于 Apache POI 的 Excel 服务
 */
@Service
public class ExcelServiceProxy implements IExcelServiceProxy {

    @Override
    public List<Map<Integer, String>> importExcel(InputStream inputStream, JSONArray titles) throws IOException {
        DataFormatter formatter = new DataFormatter();
        List<Map<Integer, String>> rows = new ArrayList<>();
        try (Workbook workbook = WorkbookFactory.create(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row titleRow = sheet.getRow(sheet.getFirstRowNum());
            Map<String, Integer> columnOfTitle = new HashMap<>();
            for (Cell cell : titleRow) {
                // Sheet titles are trimmed here, but the requested titles are looked up untrimmed;
                // a repeated title maps to its rightmost column because later puts overwrite
                // earlier ones.
                columnOfTitle.put(formatter.formatCellValue(cell).trim(), cell.getColumnIndex());
            }
            for (int r = titleRow.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<Integer, String> values = new HashMap<>();
                boolean blank = true;
                for (int i = 0; i < titles.length(); i++) {
                    // A title absent from the sheet, or a row that does not exist, leaves key i
                    // out of the map instead of mapping it to empty text.
                    Integer column = columnOfTitle.get(titles.getString(i));
                    if (row != null && column != null) {
                        // A missing cell comes back null and formats as empty text, so it counts
                        // as blank.
                        String text = formatter.formatCellValue(row.getCell(column));
                        values.put(i, text);
                        blank = blank && text.isBlank();
                    }
                }
                // For example, titles [姓名, 年龄] over a sheet titled 年龄, 姓名 turn the row 30, 张三 into
                // {0=张三, 1=30}; an empty row between data rows is dropped.
                if (!blank) {
                    rows.add(values);
                }
            }
        }
        return rows;
    }
}

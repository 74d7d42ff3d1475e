package com.af.v4.system.common.core.proxy.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Excel 服务
 */
public interface IExcelServiceProxy {
    /**
     * 读取 Excel 第一个工作表，首行为标题
     *
     * @param titles 要读取的列标题
     * @return 每个非空数据行：标题在 titles 中的序号 -> 单元格显示文本
     */
    List<Map<Integer, String>> importExcel(InputStream inputStream, JSONArray titles) throws IOException;
}

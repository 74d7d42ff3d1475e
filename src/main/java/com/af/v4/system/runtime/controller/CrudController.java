/*
 * Imports rows from an uploaded Excel file into database tables, driven by a named configuration.
 * The config's excelImportTemplate entries supply the header titles, the column names and the
 * target tables. The file is parsed into rows keyed by column index, and each row becomes a JSON
 * object keyed by column name. The rows are then either passed to logic hooks named in apiSlot
 * (before, main, after) or saved row by row through the entity service, with operator fields
 * filled from userData. Exceptions are caught and turned into R.fail responses.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.excel.IExcelServiceProxy;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.liuli.config.service.LiuLiConfigService;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/crud")
public class CrudController {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrudController.class);

    private final EntityService entityService;

    private final LogicService logicService;

    private final LiuLiConfigService liuLiConfigService;

    private final IExcelServiceProxy excelService;

    public CrudController(EntityService entityService, LogicService logicService,
                          LiuLiConfigService liuLiConfigService, IExcelServiceProxy excelService) {
        this.entityService = entityService;
        this.logicService = logicService;
        this.liuLiConfigService = liuLiConfigService;
        this.excelService = excelService;
    }

    /**
     * 流离接口导入模板数据
     *
     * @param queryParamsName 模板类型
     * @return R 处理成功与否信息
     */
    @Log(title = "通过excel导入数据", businessType = BusinessType.IMPORT)
    @PostMapping(value = "/importDataByExcel", produces = "application/json")
    public R<Object> importDataByExcel(@RequestParam("file") MultipartFile file, @RequestParam("queryParamsName") String queryParamsName, @RequestParam(value = "userData", required = false) String userDataString) {
        try {
            // If the configuration comes back null, the optJSONArray call below throws, and the
            // general catch turns that into the generic failure message.
            JSONObject config = liuLiConfigService.get(queryParamsName, true);
            JSONObject resultObj = new JSONObject();
            JSONArray excelImportTemplate = config.optJSONArray("excelImportTemplate");
            // The request ends before the file is read when no import columns are configured.
            if (excelImportTemplate == null || excelImportTemplate.isEmpty()) {
                return R.fail("导入失败，没有配置导入列");
            }
            JSONObject apiSlot = config.optJSONObject("apiSlot");
            JSONArray titles = new JSONArray();
            JSONArray columns = new JSONArray();
            JSONObject userData = new JSONObject();
            // If userData is absent or not valid JSON, it stays an empty object, so the operator
            // fields added later are left out of each row.
            if (userDataString != null && !userDataString.isEmpty()) {
                try {
                    userData = new JSONObject(userDataString);
                } catch (JSONException ignored) {
                    LOGGER.warn("操作人信息解析错误。");
                }
            }

            // Titles and column names from all template entries are joined in order, so titles[i]
            // and columns[i] must line up; entries with titles [A,B] and [C] give titles [A,B,C].
            excelImportTemplate.forEach(item -> {
                JSONObject itemObj = (JSONObject) item;
                titles.putAll(itemObj.get("title"));
                columns.putAll(itemObj.get("column"));
            });
            // Each parsed row is a map from zero-based column index to cell text.
            List<Map<Integer, String>> dataList = excelService.importExcel(file.getInputStream(), titles);
            // This is the count of parsed rows, not of saved rows; a main logic hook replaces the
            // whole resultObj and therefore drops it.
            resultObj.put("successLen", dataList.size());
            JSONArray datas = new JSONArray();
            dataList.forEach(data -> {
                JSONObject entity = new JSONObject();
                // Position i pairs column name columns[i] with cell i; with columns
                // [f_name,f_phone] and row {0:"Tom"} the entity becomes {"f_name":"Tom"}, because
                // org.json's put with a null value leaves the key out.
                for (int i = 0; i < columns.length(); i++) {
                    entity.put(columns.getString(i), data.get(i));
                }
                datas.put(entity);
            });
            JSONObject slotData = new JSONObject();
            // Every hook below requires apiSlot to contain its key, so whenever a hook runs it
            // receives the filled config, datas and userData.
            if (apiSlot != null && !apiSlot.isEmpty()) {
                slotData.put("config", config).put("datas", datas).put("userData", userData);
            }
            if (apiSlot != null && apiSlot.has("excelImportTemplateBefore")) {
                // The before-hook's result is copied into a new JSONObject and must carry a status
                // field; status "1" aborts the import with the hook's msg or a default message.
                resultObj = new JSONObject(logicService.run(apiSlot.getString("excelImportTemplateBefore"), slotData).toString());
                if (resultObj.get("status").toString().equals("1")) {
                    return R.fail(resultObj.optString("msg", "导入失败，数据校验失败"));
                }
            }
            if (apiSlot != null && apiSlot.has("excelImportTemplateLogic")) {
                // A main logic hook replaces the default table save entirely, and its result
                // becomes the response body.
                resultObj = new JSONObject(logicService.run(apiSlot.getString("excelImportTemplateLogic"), slotData).toString());
            } else {
                // The map goes from table column to userData key and fills the org, department and
                // operator columns for each row.
                Map<String, String> fieldMapping = new HashMap<>();
                fieldMapping.put("f_orgid", "orgId");
                fieldMapping.put("f_orgname", "orgName");
                fieldMapping.put("f_depid", "depId");
                fieldMapping.put("f_depname", "depName");
                fieldMapping.put("f_operatorid", "currUserId");
                fieldMapping.put("f_operator", "currUserName");
                // userData is reassigned above, so the lambdas need this effectively final copy.
                JSONObject finalUserData = userData;
                // Every row is saved into every template table; the same row objects are reused,
                // so operator fields added for the first table are already present for later ones.
                excelImportTemplate.forEach(importTable -> {
                    JSONObject importTableObj = (JSONObject) importTable;
                    String tableName = importTableObj.getString("tableName");
                    LOGGER.info("导入表名：{}", tableName);
                    datas.forEach(data -> {
                        try {
                            JSONObject saveData = (JSONObject) data;
                            for (Map.Entry<String, String> entry : fieldMapping.entrySet()) {
                                // A value already present in the row, for example one read from
                                // the sheet, is never overwritten by userData.
                                if (!saveData.has(entry.getKey())) {
                                    saveData.put(entry.getKey(), finalUserData.opt(entry.getValue()));
                                }
                            }
                            entityService.partialSave(tableName, saveData);
                        } catch (Exception e) {
                            // Checked exceptions are wrapped so they can leave the lambda; the
                            // outer catch then stops the remaining saves and returns the generic
                            // failure.
                            throw new RuntimeException(e);
                        }
                    });
                });
            }
            // The after-hook's return value is ignored, and the response keeps the earlier
            // resultObj.
            if (apiSlot != null && apiSlot.has("excelImportTemplateAfter")) {
                logicService.run(apiSlot.getString("excelImportTemplateAfter"), slotData);
            }
            return R.ok(resultObj.toMap(), "导入数据成功");
        } catch (LogicException le) {
            // Logic failures return their own message to the caller, while any other exception
            // gets the fixed generic text.
            LOGGER.error("导入数据失败：{}", le.getStack());
            return R.fail(le.getMessage());
        } catch (Exception e) {
            LOGGER.error("导入数据失败", e);
            return R.fail("导入数据失败");
        }
    }
}

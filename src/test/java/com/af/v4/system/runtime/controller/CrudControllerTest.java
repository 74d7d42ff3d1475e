/*
 * Spring Boot tests that upload a generated spreadsheet to /crud/importDataByExcel under several
 * import configurations, then check the JSON answer and the rows left in t_import_user. The user
 * data string supplies organisation, department and operator fields that the import is expected to
 * write beside each spreadsheet row. One test calls EntityService.partialSave directly.
 */
package com.af.v4.system.runtime.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.af.v4.system.common.jpa.service.EntityService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
class CrudControllerTest {
    /**
     * Per the first test's expected rows, orgId and orgName land in f_orgid and f_orgname, depId
     * and depName in f_depid and f_depname, and currUserId and currUserName in f_operatorid and
     * f_operator.
     */
    private static final String USER_DATA = "{\"orgId\":\"o1\",\"orgName\":\"总部\",\"depId\":\"d1\","
            + "\"depName\":\"营业\",\"currUserId\":\"u1\",\"currUserName\":\"管理员\"}";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private EntityService entityService;

    @BeforeEach
    void createTable() {
        // IF NOT EXISTS lets every test run this against the shared test context; the DELETE then
        // empties the table, so counts and orderings start from zero rows.
        jdbcTemplate.execute("CREATE TABLE IF NOT EXISTS t_import_user (id INT AUTO_INCREMENT PRIMARY KEY,"
                + " f_name VARCHAR(20), f_age VARCHAR(20), f_orgid VARCHAR(20), f_orgname VARCHAR(20), f_depid VARCHAR(20),"
                + " f_depname VARCHAR(20), f_operatorid VARCHAR(20), f_operator VARCHAR(20))");
        jdbcTemplate.update("DELETE FROM t_import_user");
    }

    @Test
    void importsRowsWithUserData() throws Exception {
        // Of the three spreadsheet rows, one is empty and the import skips it, so successLen is 2.
        upload("importUser")
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.msg").value("导入数据成功"))
                .andExpect(jsonPath("$.data.successLen").value(2));
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT f_name, f_age, f_orgid, f_orgname, f_depid, f_depname, f_operatorid, f_operator"
                        + " FROM t_import_user ORDER BY f_age");
        // Ordering by f_age sorts the text values 30 and 41, giving 张三 then 李四; each row map keeps
        // select-list order, so its values line up with the expected lists.
        assertThat(rows).extracting(Map::values).map(List::copyOf).containsExactly(
                List.of("张三", "30", "o1", "总部", "d1", "营业", "u1", "管理员"),
                List.of("李四", "41", "o1", "总部", "d1", "营业", "u1", "管理员"));
    }

    @Test
    void importsRowsWhenUserDataLacksFields() throws Exception {
        // Only orgId is given, so f_orgid is filled while f_operator stays null.
        upload("importUser", "{\"orgId\":\"o1\"}").andExpect(jsonPath("$.msg").value("导入数据成功"));
        assertThat(jdbcTemplate.queryForList("SELECT f_name, f_orgid, f_operator FROM t_import_user ORDER BY f_age"))
                .extracting(row -> Arrays.asList(row.values().toArray())).containsExactly(
                        Arrays.asList("张三", "o1", null), Arrays.asList("李四", "o1", null));
    }

    @Test
    void failsWithoutImportTemplate() throws Exception {
        // The importNoTemplate configuration is expected to have no import columns, so the answer
        // is code 500 with this message.
        upload("importNoTemplate").andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("导入失败，没有配置导入列"));
    }

    @Test
    void runsSlotLogics() throws Exception {
        // The before-import logic is expected to stop the import with a message holding the row
        // count, 2.
        upload("importBefore").andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.msg").value("rows: 2"));
        // importLogic answers with the names read from the sheet, in sheet order. The zero count
        // shows that neither call inserted rows, and the system property shows that an
        // after-import logic ran with orgName 总部.
        upload("importLogic").andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.names[0]").value("张三"))
                .andExpect(jsonPath("$.data.names[1]").value("李四"));
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_import_user", Integer.class)).isZero();
        assertThat(System.getProperty("importAfter")).isEqualTo("总部");
    }

    @Test
    void partialSaveUpdatesGivenColumnsOfExistingRow() {
        // id 7 does not exist yet, so this call inserts with an explicit id; the second call finds
        // it and updates only f_age, leaving f_name as 王五 and one row in the table.
        entityService.partialSave("t_import_user", new JSONObject().put("id", 7).put("f_name", "王五").put("f_age", "20"));
        entityService.partialSave("t_import_user", new JSONObject().put("id", 7).put("f_age", "21"));
        assertThat(jdbcTemplate.queryForMap("SELECT f_name, f_age FROM t_import_user WHERE id = 7"))
                .containsEntry("F_NAME", "王五").containsEntry("F_AGE", "21");
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM t_import_user", Integer.class)).isEqualTo(1);
    }

    private ResultActions upload(String configName) throws Exception {
        return upload(configName, USER_DATA);
    }

    private ResultActions upload(String configName, String userData) throws Exception {
        // The part is named file and has no content type; queryParamsName selects the import
        // configuration.
        return mvc.perform(multipart("/crud/importDataByExcel")
                .file(new MockMultipartFile("file", "users.xlsx", null, workbook()))
                .param("queryParamsName", configName)
                .param("userData", userData));
    }

    /**
     * Title row in another column order than the template, two data rows and a blank row between them.
     */
    private static byte[] workbook() throws Exception {
        // Ages are written as numeric cells, which the import formats as the text 30 and 41; the
        // null entry yields a second row with no cells.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            Row title = sheet.createRow(0);
            title.createCell(0).setCellValue("年龄");
            title.createCell(1).setCellValue("姓名");
            Object[][] rows = {{30, "张三"}, null, {41, "李四"}};
            for (int i = 0; i < rows.length; i++) {
                Row row = sheet.createRow(i + 1);
                if (rows[i] != null) {
                    row.createCell(0).setCellValue((Integer) rows[i][0]);
                    row.createCell(1).setCellValue((String) rows[i][1]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }
}

/*
 * Writes scenarios into a one-sheet Excel workbook laid out for manual test import. startBook
 * builds the workbook, the shared styles and a seven-column header row; processSingleScenario
 * appends one row per body step; endBook sizes the columns, saves the file and may open it. The
 * calls must come in that order because they share the workbook, the sheet, the styles, the
 * subject text and the row index curRowIdx. A scenario's first row holds its type, subject, title,
 * description and first step. Later rows repeat type, subject and title but leave the description
 * blank.
 */
package torrotro.testbooks;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import torrotro.Main;
import torrotro.app.AdaptiveOut;
import torrotro.bprogram.TestPlan;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.scenarios.Scenario;
import torrotro.util.EnvironmentUtils;
import torrotro.util.ExcelUtils;
import torrotro.util.StringUtils;

public class HPQCXlsTestBookCreator implements TestBookCreator {

    /**
     * Holds the base output path until endBook replaces it with the final .xlsx location, which
     * getTestBookPath returns.
     */
    private Path xlsPath;
    private XSSFWorkbook workbook;
    private XSSFSheet sheet;
    /**
     * Next free sheet row. The header takes row 0, so the first scenario starts at row 1, and
     * every created row advances this index.
     */
    private int curRowIdx = 0;
    private XSSFCellStyle headerStyle;
    private XSSFCellStyle defaultStyle;
    /**
     * Text for the Subject column: the qc-subject option if it is set, otherwise the project
     * folder name.
     */
    private String testSubject;

    @Override
    public void startBook(TestPlan ensemble, Path baseOut, RunOptions options) {
        xlsPath = baseOut;

        workbook = new XSSFWorkbook();
        workbook.getProperties().getCoreProperties().setCreator("torrotro");
        workbook.getProperties().getCoreProperties().setCreated(Optional.of(new Date()));
        workbook.getProperties().getCoreProperties().setTitle(options.getProjectPath().getFileName().toString());

        sheet = workbook.createSheet("tests");
        // Both styles are created once and shared by every cell written later.
        headerStyle = workbook.createCellStyle();
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 14);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(ExcelUtils.color(0, 176, 240));
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        defaultStyle = workbook.createCellStyle();
        Font defaultFont = workbook.createFont();
        defaultFont.setFontHeightInPoints((short) 14);
        defaultStyle.setFont(defaultFont);
        defaultStyle.setWrapText(true);

        int colIdx = 0;
        Row row = sheet.createRow(curRowIdx++);
        // This order fixes the column indices used below: 0 Type, 1 Subject, 2 Test Name, 3
        // Description, 4 step name, 5 step description, 6 expected result.
        for (String title : List.of("Type", "Subject", "Test Name", "Description", "Step Name (Design Steps)", "Description (Design Steps)", "Expected Result (Design Steps)")) {
            Cell c = row.createCell(colIdx++);
            c.setCellStyle(headerStyle);
            c.setCellValue(title);
        }

        testSubject = options.getOptional("qc-subject", String.class).orElse(options.getProjectPath().getFileName().toString());
    }

    @Override
    public void processSingleScenario(TestBookScenario mdl, Scenario trace, RunOptions options) {
        List<TestBookScenarioElement> steps = mdl.getBody();
        // A scenario with no body steps writes no rows, so it does not appear in the sheet.
        if (steps.isEmpty()) {
            return;
        }

        // first row
        int colIdx = 0;
        Row row = sheet.createRow(curRowIdx++);
        Cell c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue("Manual");
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(testSubject);
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(mdl.getTitle());
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue(describeScenario(mdl));

        // Only a scenario's first row is set to 36 points high; continuation rows keep the default
        // height.
        row.setHeightInPoints(36);
        // first step
        int stepIdx = 0;
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        c.setCellValue("Step " + (++stepIdx));
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        // describeStep must run before describeExpectedResult because it replaces a step's remarks
        // with their HTML-stripped form, and the expected-result cell then reads those cleaned
        // remarks.
        describeStep(c, steps.get(0));
        c = row.createCell(colIdx++);
        c.setCellStyle(defaultStyle);
        describeExpectedResult(c, steps.get(0));

        // The remaining steps get one row each, numbered on from the first. A scenario with three
        // steps yields rows labelled Step 1, Step 2 and Step 3.
        for (TestBookScenarioElement e : steps.subList(1, steps.size())) {
            // each step at a row
            row = sheet.createRow(curRowIdx++);
            colIdx = 0;
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue("Manual");
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue(testSubject);
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue(mdl.getTitle());
            // Skipping index 3 leaves the Description cell empty on continuation rows, so the
            // scenario description appears only once.
            ++colIdx;
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            c.setCellValue("Step " + (++stepIdx));
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            describeStep(c, e);
            c = row.createCell(colIdx++);
            c.setCellStyle(defaultStyle);
            describeExpectedResult(c, e);
        }

    }

    @Override
    public void endBook(List<TestBookScenario> scenarios, TestPlan ensemble, RunOptions options) {
        // Columns 0 to 2 are sized to their content, and columns 3 to 6 are scaled from their
        // current width. Starting from a width of 2000 units, the description column becomes
        // 10000, the step name 3000, and the two step text columns 14000 each.
        sheet.autoSizeColumn(0);
        sheet.autoSizeColumn(1);
        sheet.autoSizeColumn(2);
        sheet.setColumnWidth(3, sheet.getColumnWidth(3) * 5);
        sheet.setColumnWidth(4, (int) (sheet.getColumnWidth(4) * 1.5));
        sheet.setColumnWidth(5, sheet.getColumnWidth(5) * 7);
        sheet.setColumnWidth(6, sheet.getColumnWidth(6) * 7);

        // The name keeps everything up to its last dot and appends .xlsx, so "book.v2.html"
        // becomes "book.v2.xlsx" and "book" becomes "book.xlsx".
        String baseFileName = xlsPath.getFileName().toString();
        if (baseFileName.contains(".")) {
            baseFileName = baseFileName.substring(0, baseFileName.lastIndexOf("."));
        }
        baseFileName += ".xlsx";

        // The workbook goes into the project's test script location, not under the base path given
        // to startBook.
        xlsPath = options.getLocation(RunOptions.ProjectLocation.TestScript).resolve(baseFileName);
        xlsPath = xlsPath.getParent() != null ? xlsPath.getParent().resolve(baseFileName) : xlsPath.resolve(baseFileName);

        Main.log.info("Creating Excel workbook file at " + xlsPath.toAbsolutePath().normalize());
        try {
            //Need to check for parent path, may contain path separator or not
            if (!Files.exists(xlsPath.getParent())) {
                Files.createDirectories(xlsPath.getParent());
            }
        } catch (IOException iox) {
            Main.log.error("Cannot generate parent directory for the target files at " + xlsPath.getParent());
            // Returning here means the file is neither written nor opened.
            return;
        }

        try (OutputStream out = Files.newOutputStream(xlsPath)) {
            workbook.write(out);
            Main.log.fine("Done");
        } catch (IOException iox) {
            Main.log.error("Error creating Excel QC workbook: " + iox.getMessage()).logError(iox);
            Main.log.log(AdaptiveOut.Level.Fine, iox);
        }

        // Outside batch mode the workbook is opened with the configured HTML viewer, or with null
        // when no viewer is set.
        boolean openTestBook = !options.getBoolean(Config.Keys.BATCH_MODE).get();

        if (openTestBook) {
            String outputBrowser = options.getOptional(Config.Keys.VIEWER_HTML, String.class).orElse(null);
            EnvironmentUtils.openFile(xlsPath, outputBrowser);
        }

    }

    @Override
    public Path getTestBookPath() {
        return xlsPath;
    }

    /**
     * Builds the Description cell. Each metadata line goes on its own line, then header elements
     * are added through the visitor: steps as their text with non-blank remarks in parentheses,
     * tables as "title: row=cells; ". A table "env" with row "os" holding "linux" and "x64" adds
     * "env: os=linux, x64; ". The final trim drops the last newline.
     */
    private String describeScenario(TestBookScenario mdl) {
        StringBuilder bld = new StringBuilder();
        mdl.getMetadataLines().forEach(l -> {
            bld.append(l).append("\n");
        });
        TestBookScenarioElement.Visitor vst = new TestBookScenarioElement.Visitor() {
            @Override
            public void visit(StepElement aStep) {
                bld.append(aStep.getText());
                if (aStep.getRemarks() != null && !aStep.getRemarks().isBlank()) {
                    bld.append(" (").append(aStep.getRemarks().trim()).append(")");
                }
                bld.append("\n");
            }

            @Override
            public void visit(TableElement aTable) {
                bld.append(aTable.getTitle()).append(": ");
                aTable.getRowObjects().forEach(r -> {
                    bld.append(r.getTitle()).append("=").append(r.getCells().stream().collect(Collectors.joining(", "))).append("; ");
                });
                bld.append("\n");
            }
        };

        mdl.getHeader().forEach(e -> {
            e.accept(vst);
        });
        return bld.toString().trim();
    }

    /**
     * Writes a body element into the step-description cell with HTML removed: tables as "title:
     * row=cells; " and steps as "type: text". Any other element type throws
     * IllegalArgumentException, leaving the rows already created for that scenario in the sheet.
     */
    private void describeStep(Cell c, TestBookScenarioElement e) {
        if (e instanceof TableElement tbl) {
            StringBuilder bld = new StringBuilder();
            bld.append(tbl.getTitle()).append(": ");
            tbl.getRowObjects().forEach(r -> {
                bld.append(r.getTitle()).append("=").append(String.join(", ", r.getCells())).append("; ");
            });

            String cleanFromHtmlString = StringUtils.removeHtml(bld.toString());
            c.setCellValue(cleanFromHtmlString);
        } else if (e instanceof StepElement stp) {
            // Mutates the element itself, so later readers of the remarks, including
            // describeExpectedResult, see the HTML-free text.
            if (stp.getRemarks() != null) { //fix html contents
                String cleanRemarks = StringUtils.removeHtml(stp.getRemarks());
                stp.setRemarks(cleanRemarks);
            }
            c.setCellValue(StringUtils.removeHtml(stp.getType() + ": " + stp.getText()));
        } else {
            throw new IllegalArgumentException("Unsupported element type: " + e);
        }

    }

    /**
     * Fills the Expected Result column with the element's remarks. Table remarks are written as
     * stored, while step remarks have already been cleaned by describeStep.
     */
    private void describeExpectedResult(Cell c, TestBookScenarioElement e) {
        if (e instanceof TableElement tbl) {
            c.setCellValue(tbl.getRemarks());
        } else if (e instanceof StepElement stp) {
            c.setCellValue(stp.getRemarks());
        } else {
            throw new IllegalArgumentException("Unsupported element type: " + e);
        }
    }

}
